/*
 * Reuses QuickNodeAdapter's rows and expand behaviour unchanged and only overrides onPick. A
 * tapped city goes to StaticChannelListActivity.onChannelChoosed.
 */
package dev.cytedex.vpn.ui;

import com.chad.library.adapter.base.entity.node.BaseNode;

import dev.cytedex.vpn.StaticChannelListActivity;

import java.util.List;

/**
 * QuickNodeAdapter for StaticChannelListActivity, whose picks go there.
 */
public class StaticQuickNodeAdapter extends QuickNodeAdapter {

    public StaticQuickNodeAdapter(List<BaseNode> nodeList) {
        super(nodeList);
    }

    @Override
    protected void onPick(ItemList.CityItem city) {
        StaticChannelListActivity.onChannelChoosed(city);
    }
}
