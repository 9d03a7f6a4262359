/*
 * Parses a server list response into a three-level tree of letter groups, provinces and cities for
 * an expandable list adapter, plus a flat list of all cities. parse and parse2 create one
 * CharacterItem per entry of charList, route each city by its province through getProvinceChar and
 * charIndex, then drop the letter groups that received nothing. CityItem keeps its raw JSON and
 * derives a display channel name. The static defaultChannel and SideBar.letters are shared across
 * parses.
 */
package dev.cytedex.vpn.ui;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.entity.node.BaseExpandNode;
import com.chad.library.adapter.base.entity.node.BaseNode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemList {

    //List<BaseNode> 必须包含 CharacterItem
    private List<BaseNode> items;
    /**
     * Every parsed city in response order, independent of the letter grouping.
     */
    public List<CityItem> allCities;
    /**
     * The non-empty letter groups, in the same order as items.
     */
    public List<CharacterItem> channelCharList;
    /**
     * Counts cities added, one per data entry parsed.
     */
    public int serverCount = 0;
    /**
     * Recognized province names; the position of a name is its index into charIndex.
     */
    private static String[] provinces = {"全国混播", "直辖市", "安徽","北京", "重庆", "福建", "甘肃", "广东", "广西", "贵州", "海南",
            "河北", "河南", "黑龙江", "湖北", "湖南", "吉林", "江苏", "江西", "辽宁", "内蒙古", "宁夏", "青海",
            "山东", "山西","陕西","上海","四川","天津","西藏","新疆","云南","浙江"};
    private static String[] charList = {"#","A","B","C","F","G","H","J","L","N","Q","S","T","X","Y","Z"};
    /**
     * Maps each province position to a charList position, so both arrays must keep the same order;
     * e.g. 广东 at 7 gives charIndex[7] = 5, which is G, and 安徽 at 2 gives 1, which is A.
     */
    private static int[] charIndex = {0,0,1,2,3,4,5,5,5,5,6,6,6,6,6,6,7,7,7,8,9,9,10,11,11,11,11,11,12,13,13,14,15};
    /**
     * Set by the first CityItem built for 全国混播 or 直辖市 while it is still null.
     */
    public static CityItem defaultChannel;

    /**
     * Leaves items, allCities and channelCharList null; only the private constructor allocates
     * them.
     */
    public ItemList(boolean b){}

    private ItemList(){
        items = new ArrayList<BaseNode>();
        allCities = new ArrayList<CityItem>();
        channelCharList = new ArrayList<CharacterItem>();
    }

    /**
     * Second level of the tree; its children are the cities of one province, and it starts
     * collapsed.
     */
    public static class ProvinceItem extends BaseExpandNode implements MultiItemEntity {

        public String province;
        public List<BaseNode> citys;

        public ProvinceItem(String province){
            this.province = province;
            citys = new ArrayList<BaseNode>();
            setExpanded(false);
        }

        @Override
        public List<BaseNode> getChildNode() {
            return citys;
        }

        @Override
        public int getItemType() {
            // Fixed view type 1 for province rows.
            return 1;
        }
    }

    public static class CharacterItem extends BaseExpandNode {

        public String character;
        public List<BaseNode> provinces;

        public CharacterItem(String character){
            this.character = character;
            provinces = new ArrayList<BaseNode>();
        }

        /**
         * Linear search by exact name; null when the group has no such province yet.
         */
        public ProvinceItem getProvince(String province){
            for (int i = 0; i < provinces.size(); i ++){
                if(((ProvinceItem)provinces.get(i)).province.equals(province)){
                    return (ProvinceItem) provinces.get(i);
                }
            }
            return null;
        }

        /**
         * Creates the province node on its first city, so provinces keep first-seen order within a
         * letter.
         */
        public void addCity(String province, CityItem city){
            ProvinceItem results = getProvince(province);
            if(results == null){
                results = new ProvinceItem(province);
                provinces.add(results);
            }
            results.citys.add(city);
        }

        @Override
        public List<BaseNode> getChildNode() {
            return provinces;
        }
    }

    public static class CityItem extends BaseNode {

        public String text;
        public String host;
        public String configFileUrl;
        public String channelName;
        public String ip;
        public String isp;
        public boolean available = false;
        public int reconnectTimes = 0;
        public JSONObject rawData;

        public CityItem(String rawData) throws JSONException {
            super();
            this.rawData = new JSONObject(rawData);
            this.text = this.rawData.getString("city");
            this.channelName = this.rawData.getString("province");
            // Only this constructor reads status; a city counts as available when it equals 正常.
            available = this.rawData.getString("status").equals("正常");
            host = this.rawData.getString("domain");
            configFileUrl = this.rawData.getString("url");
            if(this.rawData.has("ip")){
                ip = this.rawData.getString("ip");
            }
            // For the two nationwide groups the name is prefix plus city, e.g. 直辖市 with 北京 gives
            // 直辖市北京; otherwise 省 and 市 are added, e.g. 浙江 with 杭州 gives 浙江省杭州市.
            if(channelName.equals("全国混播") || channelName.equals("直辖市")){
                channelName = channelName + text;
                if(defaultChannel == null){
                    defaultChannel = this;
                }
            }else {
                channelName = channelName + "省" + text + "市";
            }
        }

        /**
         * Used by parse and parse2. It does not read status, so available stays false until a
         * config load succeeds, and it requires an isp key.
         */
        public CityItem(JSONObject jsonObject, String text) throws JSONException {
            this.rawData = jsonObject;
            this.text = text;
            this.channelName = this.rawData.getString("province");
            host = this.rawData.getString("domain");
            configFileUrl = this.rawData.getString("url");
            if(this.rawData.has("ip")){
                ip = this.rawData.getString("ip");
            }
            isp = jsonObject.getString("isp");
            if(channelName.equals("全国混播") || channelName.equals("直辖市")){
                channelName = channelName + text;
                if(defaultChannel == null){
                    defaultChannel = this;
                }
            }else {
                channelName = channelName + "省" + text + "市";
            }
        }

        /**
         * Returns the stored JSON object itself, so changes made to it show up in this item.
         */
        public JSONObject toJSON(){
            return rawData;
        }

        @Override
        public List<BaseNode> getChildNode() {
            // Null marks a city as a leaf with no children.
            return null;
        }
    }

    public static ItemList parse(String response){
        ItemList mainList = new ItemList();
        try {
            JSONObject root = new JSONObject(response);
            // A code other than 200 returns null, while a JSONException later returns the partly
            // filled list instead.
            if(root.getInt("code") != 200){
                return null;
            }
            JSONArray dataArr = root.getJSONArray("data");
            int i, l = charList.length;
            for (i = 0; i < l; i ++){
                mainList.items.add(new CharacterItem(charList[i]));
            }
            l = dataArr.length();
            for (i = 0; i < l; i ++){
                JSONObject raw = dataArr.getJSONObject(i);
                String province = raw.getString("province");
                // Unknown provinces fall to index 0, which charIndex maps to the # group.
                CharacterItem characterItem = (CharacterItem) mainList.items.get(charIndex[getProvinceChar(province)]);
                // A missing province, city, domain, url or isp key throws and ends parsing at that
                // entry.
                CityItem cityItem = new CityItem(raw, raw.getString("city"));
                mainList.allCities.add(cityItem);
                characterItem.addCity(province, cityItem);
                mainList.serverCount ++;
            }
            // Drops empty letter groups; i and l step back after each removal so the element that
            // shifted into slot i is checked next.
            l = mainList.items.size();
            for (i = 0; i < l; i ++){
                if(((CharacterItem)mainList.items.get(i)).provinces.size() == 0){
                    mainList.items.remove(i);
                    i --;
                    l --;
                }else {
                    // SideBar.letters is static and shared, so only the first 12 letters added
                    // across all parses are kept.
                    if(SideBar.letters.size() < 12){
                        SideBar.letters.add(((CharacterItem)mainList.items.get(i)).character);
                    }
                    mainList.channelCharList.add(((CharacterItem)mainList.items.get(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainList;
    }

    /**
     * Same as parse except that the success code is 100.
     */
    public static ItemList parse2(String response){
        ItemList mainList = new ItemList();
        try {
            JSONObject root = new JSONObject(response);
            if(root.getInt("code") != 100){
                return null;
            }
            JSONArray dataArr = root.getJSONArray("data");
            int i, l = charList.length;
            for (i = 0; i < l; i ++){
                mainList.items.add(new CharacterItem(charList[i]));
            }
            l = dataArr.length();
            for (i = 0; i < l; i ++){
                JSONObject raw = dataArr.getJSONObject(i);
                String province = raw.getString("province");
                CharacterItem characterItem = (CharacterItem) mainList.items.get(charIndex[getProvinceChar(province)]);
                CityItem cityItem = new CityItem(raw, raw.getString("city"));
                mainList.allCities.add(cityItem);
                characterItem.addCity(province, cityItem);
                mainList.serverCount ++;
            }
            l = mainList.items.size();
            for (i = 0; i < l; i ++){
                if(((CharacterItem)mainList.items.get(i)).provinces.size() == 0){
                    mainList.items.remove(i);
                    i --;
                    l --;
                }else {
                    if(SideBar.letters.size() < 12){
                        SideBar.letters.add(((CharacterItem)mainList.items.get(i)).character);
                    }
                    mainList.channelCharList.add(((CharacterItem)mainList.items.get(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainList;
    }

    public List<BaseNode> getList(){
        return items;
    }

    /**
     * Returns the index of the name in provinces, or 0 when none matches, so an unknown province
     * goes under "#".
     */
    private static int getProvinceChar(String province){
        int i = 0, l = provinces.length;
        for (; i < l; i ++){
            if(province.equals(provinces[i])){
                return i;
            }
        }
        return 0;
    }
}
