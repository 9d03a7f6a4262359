/*
 * Checks how ItemList.parse and parse2 turn channel-list JSON into letter groups, provinces and
 * cities, covering the combined channel names, the default channel, the accepted code, a malformed
 * entry and the side bar's letter limit. Each test builds its input with entries, so only the
 * code, province and city vary.
 */
package dev.cytedex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import dev.cytedex.vpn.ui.ItemList;
import dev.cytedex.vpn.ui.SideBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemListTest extends AppTestSupport {

    /**
     * Takes province and city names in pairs and builds {"code":code,"data":[...]} with fixed
     * status, domain, url and isp; an odd count of names throws ArrayIndexOutOfBoundsException.
     */
    private static String entries(int code, String... provinceCity) {
        StringBuilder json = new StringBuilder("{\"code\":" + code + ",\"data\":[");
        for (int i = 0; i < provinceCity.length; i += 2) {
            json.append(i > 0 ? "," : "").append("{\"province\":\"").append(provinceCity[i]).append("\",\"city\":\"").append(provinceCity[i + 1])
                    .append("\",\"status\":\"正常\",\"domain\":\"d\",\"url\":\"u\",\"isp\":\"i\"}");
        }
        return json.append("]}").toString();
    }

    @Test
    public void parseGroupsByLetterThenProvinceAndDropsEmptyLetters() {
        // Five entries give three groups: # holds 直辖市 and 全国混播, A holds 安徽, and G holds one
        // province, 广东, whose two cities keep their input order.
        ItemList list = ItemList.parse(entries(200, "广东", "广州", "安徽", "合肥", "广东", "深圳", "直辖市", "上海", "全国混播", "动态"));
        assertEquals(3, list.getList().size());
        assertEquals("#", list.channelCharList.get(0).character);
        assertEquals("A", list.channelCharList.get(1).character);
        ItemList.CharacterItem g = list.channelCharList.get(2);
        assertEquals("G", g.character);
        assertEquals(1, g.provinces.size());
        assertEquals(2, g.getProvince("广东").citys.size());
        assertEquals("深圳", ((ItemList.CityItem) g.getProvince("广东").citys.get(1)).text);
        assertEquals("直辖市", ((ItemList.ProvinceItem) list.channelCharList.get(0).provinces.get(0)).province);
        assertEquals(5, list.serverCount);
    }

    @Test
    public void groupNamesJoinTheCityAndTheFirstIsTheDefaultChannel() {
        ItemList list = ItemList.parse(entries(200, "广东", "广州", "直辖市", "上海", "全国混播", "动态"));
        // Ordinary provinces get 省 and 市 added, while 直辖市 and 全国混播 are joined to the city as they
        // are; the default channel is the 直辖市 entry although it is not first.
        assertEquals("广东省广州市", list.allCities.get(0).channelName);
        assertEquals("直辖市上海", list.allCities.get(1).channelName);
        assertEquals("全国混播动态", list.allCities.get(2).channelName);
        assertEquals(list.allCities.get(1), ItemList.defaultChannel);
    }

    @Test
    public void eachListChecksItsOwnCode() {
        // parse accepts only code 200 and parse2 only code 100.
        assertNull(ItemList.parse(entries(100, "广东", "广州")));
        assertNull(ItemList.parse2(entries(200, "广东", "广州")));
        assertNotNull(ItemList.parse2(entries(100, "广东", "广州")));
    }

    @Test
    public void anUnknownProvinceGoesUnderHash() {
        // An unlisted province such as 台湾 goes under #, ahead of G, and still gets the 省 and 市
        // suffixes.
        ItemList list = ItemList.parse(entries(200, "广东", "广州", "台湾", "台北"));
        assertEquals("#", list.channelCharList.get(0).character);
        assertEquals("台湾省台北市", list.allCities.get(1).channelName);
    }

    @Test
    public void aBadEntryKeepsTheCitiesBeforeIt() {
        // The added entry has no city; the list keeps the city read before it instead of being
        // dropped.
        ItemList list = ItemList.parse(entries(200, "广东", "广州").replace("]}", ",{\"province\":\"安徽\"}]}"));
        assertEquals(1, list.allCities.size());
    }

    @Test
    public void sideBarLettersStopAtTwelve() {
        // These fourteen provinces fall under # and thirteen letters; the side bar keeps the first
        // twelve, # included, so the last kept is S.
        ItemList.parse(entries(200, "全国混播", "a", "安徽", "b", "北京", "c", "重庆", "d", "福建", "e", "广东", "f", "河北", "g",
                "吉林", "h", "辽宁", "i", "内蒙古", "j", "青海", "k", "山东", "l", "天津", "m", "新疆", "n"));
        assertEquals(12, SideBar.letters.size());
        assertEquals("S", SideBar.letters.get(11));
    }
}
