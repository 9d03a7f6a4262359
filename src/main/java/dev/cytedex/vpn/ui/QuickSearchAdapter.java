/*
 * Shows a flat list of CityItem search results, one row per city labelled with its channelName. A
 * tapped row's city goes to onPick, which sends it to ChannelListActivity unless a subclass
 * overrides it.
 */
package dev.cytedex.vpn.ui;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import dev.cytedex.vpn.ChannelListActivity;
import dev.cytedex.vpn.R;

import java.util.List;

/**
 * ChannelListActivity's search results; a tap picks that city.
 */
public class QuickSearchAdapter extends BaseQuickAdapter<ItemList.CityItem, BaseViewHolder> {

    public QuickSearchAdapter(List<ItemList.CityItem> data) {
        super(R.layout.search_result_item, data);
        setOnItemClickListener((adapter, view, position) -> onPick(getItem(position)));
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, ItemList.CityItem item) {
        helper.setText(R.id.searched_city_text, item.channelName);
        // This layout is shared with the tree's city rows, but search results always hide the
        // previous-pick marker.
        helper.setGone(R.id.last_choosed_flag, true);
    }

    protected void onPick(ItemList.CityItem city) {
        ChannelListActivity.onChannelChoosed(city);
    }
}
