/*
 * Keeps QuickSearchAdapter's rows; the only change is that onPick hands the tapped city to
 * StaticChannelListActivity.
 */
package dev.cytedex.vpn.ui;

import dev.cytedex.vpn.StaticChannelListActivity;

import java.util.List;

/**
 * QuickSearchAdapter for StaticChannelListActivity, whose picks go there.
 */
public class StaticQuickSearchAdapter extends QuickSearchAdapter {

    public StaticQuickSearchAdapter(List<ItemList.CityItem> data) {
        super(data);
    }

    @Override
    protected void onPick(ItemList.CityItem city) {
        StaticChannelListActivity.onChannelChoosed(city);
    }
}
