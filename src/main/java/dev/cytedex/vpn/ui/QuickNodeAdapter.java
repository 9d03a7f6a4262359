/*
 * Shows a three-level tree of letter, province and city nodes in a RecyclerView through the BRVAH
 * node adapter. getItemType gives each node a view type of 0, 1 or 2. One RowProvider per type
 * supplies that type's layout and writes the node's text into the row's single TextView. Tapping a
 * province row expands or collapses its cities. Tapping a city row calls onPick, which sends the
 * city to ChannelListActivity unless a subclass overrides it.
 */
package dev.cytedex.vpn.ui;

import android.view.View;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseNodeAdapter;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.chad.library.adapter.base.provider.BaseNodeProvider;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import dev.cytedex.vpn.ChannelListActivity;
import dev.cytedex.vpn.R;

import java.util.List;

/**
 * ChannelListActivity's list over the ItemList tree: letter rows, province rows that open and close
 * their cities when tapped, and city rows whose tap picks that city.
 */
public class QuickNodeAdapter extends BaseNodeAdapter {

    public QuickNodeAdapter(List<BaseNode> nodeList) {
        super(nodeList);
        // The provider view types must match what getItemType returns: 0 for letters, 1 for
        // provinces and 2 for cities. City rows reuse the search result row layout.
        addNodeProvider(new RowProvider(0, R.layout.character_item, R.id.character_text));
        addNodeProvider(new RowProvider(1, R.layout.province_item, R.id.province_text));
        addNodeProvider(new RowProvider(2, R.layout.search_result_item, R.id.searched_city_text));
    }

    @Override
    protected int getItemType(@NonNull List<? extends BaseNode> data, int position) {
        BaseNode node = data.get(position);
        if (node instanceof ItemList.CharacterItem) return 0;
        // Any node that is neither a letter nor a province gets type 2. convert then casts it to
        // CityItem, so any other node class would throw ClassCastException there.
        return node instanceof ItemList.ProvinceItem ? 1 : 2;
    }

    protected void onPick(ItemList.CityItem city) {
        ChannelListActivity.onChannelChoosed(city);
    }

    /**
     * The class is inner, not static, so onClick can reach the enclosing adapter's onPick and any
     * subclass override of it.
     */
    private class RowProvider extends BaseNodeProvider {
        private final int viewType;
        private final int layoutId;
        private final int textId;

        RowProvider(int viewType, int layoutId, int textId) {
            this.viewType = viewType;
            this.layoutId = layoutId;
            this.textId = textId;
        }

        @Override
        public int getItemViewType() {
            return viewType;
        }

        @Override
        public int getLayoutId() {
            return layoutId;
        }

        @Override
        public void convert(@NonNull BaseViewHolder helper, BaseNode item) {
            String text;
            // The field read depends on the node's class rather than on viewType, so one provider
            // class serves all three row kinds.
            if (item instanceof ItemList.CharacterItem) text = ((ItemList.CharacterItem) item).character;
            else if (item instanceof ItemList.ProvinceItem) text = ((ItemList.ProvinceItem) item).province;
            else text = ((ItemList.CityItem) item).text;
            helper.setText(textId, text);
        }

        @Override
        public void onClick(@NonNull BaseViewHolder helper, @NonNull View view, BaseNode data, int position) {
            // Letter rows match neither check, so tapping them does nothing.
            if (data instanceof ItemList.ProvinceItem) {
                // Expanding inserts the province's child city rows right after this position, and
                // collapsing removes them.
                getAdapter().expandOrCollapse(position);
            } else if (data instanceof ItemList.CityItem) {
                onPick((ItemList.CityItem) data);
            }
        }
    }
}
