/*
 * Lets the user pick a channel from the shared ServerList.serverList. onCreate shows the grouped
 * list in one RecyclerView, optionally topped by a header that repeats the last choice. It also
 * wires a SideBar for letter jumps and a search field whose end icon swaps in a second
 * RecyclerView of matches. A choice reaches the static onChannelChoosed, which forwards it through
 * ins to the latest instance. That instance stores the choice in the static choosed field, sets
 * RESULT_OK and finishes, so the caller reads choosed once the result arrives.
 */
package dev.cytedex.vpn;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import dev.cytedex.vpn.api.ServerList;
import dev.cytedex.vpn.ui.ItemList;
import dev.cytedex.vpn.ui.QuickNodeAdapter;
import dev.cytedex.vpn.ui.QuickSearchAdapter;
import dev.cytedex.vpn.ui.SideBar;

import java.util.ArrayList;
import java.util.List;

public class ChannelListActivity extends AppCompatActivity implements SideBar.OnChooseLetterChangedListener {

    /**
     * Last chosen item, shared across instances: it is read in onCreate to build the header and
     * overwritten whenever a choice is returned.
     */
    public static ItemList.CityItem choosed;
    public static final String ACTION_CHOOSE_CHANNEL = "dev.cytedex.vpn.ACTION_CHOOSE_CHANNEL";

    private RecyclerView serverListView;
    private RecyclerView searchListView;
    private LinearLayout cardView;
    private TextView textView;
    private ItemList serverList;
    private TextInputLayout searchField;
    private QuickNodeAdapter adapter;
    private QuickSearchAdapter searchAdapter;

    private boolean hasHeaderView = false;

    private char choosedLetter = '#';

    private boolean scrollSign = false;

    /**
     * Instance from the most recent onCreate; the static onChannelChoosed dereferences it, so at
     * least one onCreate must have run before a choice is forwarded.
     */
    private static ChannelListActivity ins;

    public void result(){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ins = this;
        super.onCreate(savedInstanceState);
        serverList = ServerList.serverList;
        setContentView(R.layout.choose_channel);
        serverListView = findViewById(R.id.channel_list);
        serverListView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new QuickNodeAdapter(serverList.getList());
        // The header is built only when an earlier choice exists, and tapping it returns that same
        // item again; hasHeaderView records the extra row so letter jumps can account for it.
        if(ChannelListActivity.choosed != null){
            hasHeaderView = true;
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            View characterLayout = View.inflate(this, R.layout.character_item, null);
            TextView characterText = characterLayout.findViewById(R.id.character_text);
            characterText.setText("已选择的线路");
            layout.addView(characterLayout);
            View cityLayout = View.inflate(this, R.layout.search_result_item, null);
            cityLayout.setBackgroundResource(R.drawable.item_ripple);
            TextView cityText = cityLayout.findViewById(R.id.searched_city_text);
            cityText.setText(ChannelListActivity.choosed.channelName);
            cityLayout.findViewById(R.id.last_choosed_flag).setVisibility(View.VISIBLE);
            cityLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChannelListActivity.onChannelChoosed(ChannelListActivity.choosed);
                }
            });
            layout.addView(cityLayout);
            adapter.addHeaderView(layout);
        }
        serverListView.setAdapter(adapter);
        searchListView = findViewById(R.id.search_list);
        searchListView.setLayoutManager(new LinearLayoutManager(this));
        SideBar sideBar = findViewById(R.id.right_side);
        sideBar.setOnTouchingLetterChangedListener(this);
        cardView = findViewById(R.id.letter_card);
        textView = findViewById(R.id.letter_text);
        searchField = findViewById(R.id.search_field);
        searchField.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field restores the full list; any other text runs a new search with the
                // exact field text, spaces and case included.
                if(searchField.getEditText().getText().toString().equals(""))
                    cancelSearch();
                else
                    search(searchField.getEditText().getText().toString());
            }
        });
    }

    /**
     * Case-sensitive substring match over allCities. A search with no hits still hides the full
     * list and shows an empty one.
     */
    private void search(String key){
        List<ItemList.CityItem> result = new ArrayList<ItemList.CityItem>();
        for(ItemList.CityItem item: serverList.allCities){
            if(item.channelName.contains(key))
                result.add(item);
        }
        // A fresh adapter per search replaces the previous results while the full-list adapter
        // stays intact, so cancelling only has to flip visibility back.
        searchAdapter = new QuickSearchAdapter(result);
        serverListView.setVisibility(View.GONE);
        searchListView.setVisibility(View.VISIBLE);
        searchListView.setAdapter(searchAdapter);
    }

    public static void onChannelChoosed(ItemList.CityItem choosed){
        ChannelListActivity.ins.returnChoosedChannel(choosed);
    }

    /**
     * The result code is set before finish so the launching screen receives RESULT_OK; the chosen
     * item travels through the static field, not through an Intent extra.
     */
    private void returnChoosedChannel(ItemList.CityItem choosed){
        setResult(RESULT_OK);
        ChannelListActivity.choosed = choosed;
        finish();
    }


    private void cancelSearch(){
        serverListView.setVisibility(View.VISIBLE);
        searchListView.setVisibility(View.GONE);
    }





    /**
     * Called when the finger leaves the side bar; hides the floating letter preview.
     */
    public void onNoChooseLetter(){
        cardView.setVisibility(View.GONE);
    }
    /**
     * Shows the letter preview, then scans the groups for the first whose character equals the
     * letter ignoring case; with no matching group the card still shows the letter but the list
     * does not move.
     */
    public void onChooseLetter(String letter) {
        if(cardView.getVisibility() == View.GONE){
            cardView.setVisibility(View.VISIBLE);
        }
        textView.setText(letter);
        for(int i = 0; i < serverList.channelCharList.size(); i++) {
            if(serverList.channelCharList.get(i).character.equalsIgnoreCase(letter)){
                // With a header present the adapter position is bumped by one so the jump lands on
                // the group rather than the header; offset 0 puts that row at the top edge.
                int realScrollPosition = adapter.getItemPosition(serverList.channelCharList.get(i));
                if(hasHeaderView)
                    realScrollPosition++;
                ((LinearLayoutManager)serverListView.getLayoutManager()).scrollToPositionWithOffset(realScrollPosition, 0);
                choosedLetter = letter.charAt(0);
                break;
            }
        }
    }

}
