/*
 * Lets the user type a query and, on every text change, searches either local chat conversations
 * or nearby shops, chosen by the "type" extra stored in businessType. Conversation matches are
 * found on the UI thread by looking each conversation's guid up in the local head_image table.
 * Shop matches come from an HTTP request run in an AsyncTask, whose JSON array is parsed into
 * ShopInfo objects. Tapping a result opens a chat, returns the shop to the caller, or opens the
 * shop page and records the query in the "search_recent" preferences. Those recorded queries are
 * laid out as wrapping, tappable labels that put their text back into the search box.
 */
package com.ralvatix.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatix.chat.App;
import com.ralvatix.chat.ShopActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.ChatHistroyHeadTool;
import com.ralvatix.common.Common;
import com.ralvatix.data.ShopInfo;
import com.ralvatix.db.ChatDB;
import com.ralvatix.hx.chat.ImageCache;
import com.ralvatix.hx.chat.MyChatCopy;
import com.ralvatix.hx.chat.SmileUtils;
import com.ralvatix.score.zone.AddNewShopActivity;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends TopBackActivity {

    /**
     * Passed unchanged as request parameters for the shop search; null when the launching intent
     * lacks these extras.
     */
    private String position, detailaddr;
    /**
     * Matched against businessType (the "type" extra) to switch searching to local conversations;
     * SEARCH_SHOP is matched against the "comefrom" extra instead.
     */
    public static final int SEARCH_MSG = -2;
    public static final int SEARCH_SHOP = -3;
    /**
     * Default to 0 when the extras are missing; sent with every shop search and forwarded to
     * AddNewShopActivity.
     */
    private double longitude, latitude;
    /**
     * Defaults to 1; any value other than SEARCH_MSG selects shop search and is also sent to the
     * server as its type parameter.
     */
    private int businessType;
    private TextView searchEdit;
    /**
     * Latest text from the search box; reset to null after each item click, so a later click saves
     * nothing until the user types again.
     */
    private String search;
    private ListView searchListView;
    private static final String SEARCH_RECENT = "search_recent";
    /**
     * Set by onTextChanged and cleared by RecentClickListener just before it changes the text;
     * checked before a query is written to the recent list.
     */
    private boolean saveSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        longitude = getIntent().getDoubleExtra("longitude", 0);
        latitude = getIntent().getDoubleExtra("latitude", 0);
        detailaddr = getIntent().getStringExtra("detailaddr");
        position = getIntent().getStringExtra("position");
        businessType = getIntent().getIntExtra("type", 1);

        // Defaults to 1, so the add-shop link appears only when a caller passes SEARCH_SHOP (-3)
        // explicitly.
        int comefrom = getIntent().getIntExtra("comefrom", 1);
        if(comefrom == SearchActivity.SEARCH_SHOP) {
            TextView tv_add_shop = (TextView) findViewById(R.id.tv_add_shop);
            tv_add_shop.setVisibility(View.VISIBLE);
            tv_add_shop.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), AddNewShopActivity.class);
                    intent.putExtra("longitude", longitude);
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("type", businessType);
                    // Request code 1; onActivityResult does not check the code and passes any
                    // RESULT_OK result straight back to this activity's caller.
                    SearchActivity.this.startActivityForResult(intent, 1);
                }
            });
        }


        initTop("搜索");
        searchEdit = (TextView) findViewById(R.id.search_edit);
        searchListView = (ListView) findViewById(R.id.search_find_list);
        // Every keystroke runs a full search; clearing the box hides the list instead of searching
        // with an empty word.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!saveSearch) {
                    saveSearch = true;
                }
                search = s.toString();
                if (search.length() > 0) {
                    doSearch(search);
                } else {
                    searchListView.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In message mode the adapter is a MessageAdapter, whose parallel lists give both
                // the conversation and its display name for the same position.
                if (businessType == SearchActivity.SEARCH_MSG) {
                    MessageAdapter adapter = (MessageAdapter) parent.getAdapter();
                    EMConversation con = adapter.getItem(position);
                    toChatActivity(parent.getContext(), con.getUserName(), adapter.getChatName(position), 0, null, null, null);
                } else {
                    // With "search_shop" set, the caller is picking a shop: the chosen ShopInfo is
                    // returned as the result and no query is saved.
                    if (getIntent().getBooleanExtra("search_shop", false)) {
                        Intent data = new Intent();
                        data.putExtra("shop_info", (ShopInfo) searchListView.getAdapter().getItem(position));
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        Intent intent = new Intent(parent.getContext(), ShopActivity.class);
                        intent.putExtra("shop_info", (ShopInfo) searchListView.getAdapter().getItem(position));
                        parent.getContext().startActivity(intent);
                        if (saveSearch && search != null && search.length() > 0) {
                            // The key is the current time in milliseconds, so every save adds a
                            // new entry; searching the same word twice stores it twice and shows
                            // two labels.
                            getSharedPreferences(SEARCH_RECENT, MODE_PRIVATE).edit().putString(String.valueOf(System.currentTimeMillis()), search).commit();
                        }
                    }
                }
                search = null;
            }
        });
        initSearchRecentView();
    }


    /**
     * Only the item click calls this, passing 0 and nulls for the member, video, work and address
     * values.
     */
    private void toChatActivity(Context context, String chatTo, String chatToName, int memberID, String videoPath, String workID, String jishiAddress) {
        // These four reserved ids open the system message screen instead of a normal chat.
        if ("admin".equals(chatTo)
                || "award".equals(chatTo)
                || "notice".equals(chatTo)
                || "server".equals(chatTo)) {
            // 进入系统消息界面
            Intent intent = new Intent(context, SystemMsgActivity.class);
            intent.putExtra("userId", chatTo);
            intent.putExtra("name", chatToName);
            context.startActivity(intent);

        } else if (chatTo.equals(Common.getGuid(context))) {
            MyToast.showToast(context, "自己和自己聊没意思吧！", Toast.LENGTH_LONG);
        } else {
            Intent intent = new Intent();
            intent.setClass(context, MyChatCopy.class);
            intent.putExtra("userId", chatTo);// 会话id
            intent.putExtra("chat_name", chatToName);// 名字
            intent.putExtra("member_id", memberID);
            intent.putExtra("work_id", workID);
            intent.putExtra("address", jishiAddress);
            intent.putExtra("video_path", videoPath);
            context.startActivity(intent);
        }
    }

    /**
     * Reads keys in order; the first missing or mistyped key throws, leaving it and every later
     * field at null or 0, but a ShopInfo is still returned. For example, a missing "tel" leaves
     * phone, latitude and longitude unset.
     */
    private ShopInfo parseShopInfo(JSONObject obj) {
        String name = null, pic = null, location = null, phone = null;
        int id = 0, distance = 0, jishi = 0;
        double latitude = 0, longitude = 0;
        try {
            id = obj.getInt("shop_id");
            name = obj.getString("shop_name");
            location = obj.getString("addr");
            pic = obj.getString("image_path");
            // Truncated toward zero: 1234.9 becomes 1234, which ShopAdapter later shows as 1.23km.
            distance = (int) obj.getDouble("distance");
            jishi = obj.getInt("tech_num");
            phone = obj.getString("tel");
            latitude = obj.getDouble("latitude");
            longitude = obj.getDouble("longitude");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ShopInfo shopInfo = new ShopInfo(name, id, location, distance, jishi, phone, pic);
        shopInfo.setLatitude(latitude);
        shopInfo.setLongitude(longitude);
        return shopInfo;
    }

    private void doSearch(final String search) {
        // Runs on the UI thread and issues one database query per conversation on every keystroke.
        if (businessType == SearchActivity.SEARCH_MSG) {
            List<String> names = new ArrayList<String>();
            List<EMConversation> cons = new ArrayList<EMConversation>();
            Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
            Iterator<String> keys = conversations.keySet().iterator();
            while (keys.hasNext()) {
                String guid = keys.next();
                // Column order matters: 0 user name, 1 member id, 2 shop name, 3 work id, read by
                // index below.
                Cursor cursor = ChatDB.getInstance(this).getDatabase().rawQuery("select user_name ,member_id , shop_name ,work_id from head_image where guid = ?",
                        new String[]{guid});
                // a conversation with nobody known locally has nothing to match
                if (!cursor.moveToNext()) {
                    cursor.close();
                    continue;
                }
                // Matching tries name substring, then exact member id, then shop name substring,
                // then exact work id; the first hit continues the loop, so each conversation is
                // added once and names and cons stay index-aligned.
                String name = cursor.getString(0);
                if (name.contains(search)) {
                    names.add(name);
                    cons.add(conversations.get(guid));
                    cursor.close();
                    continue;
                }
                // The numeric id is compared as a whole string: typing "42" matches member 42, but
                // "4" does not.
                String id = String.valueOf(cursor.getInt(1));
                if (id.equals(search)) {
                    names.add(name);
                    cons.add(conversations.get(guid));
                    cursor.close();
                    continue;
                }
                String shopName = cursor.getString(2);
                if (shopName != null && shopName.contains(search)) {
                    names.add(name);
                    cons.add(conversations.get(guid));
                    cursor.close();
                    continue;
                }
                String workID = cursor.getString(3);
                if (workID != null && workID.equals(search)) {
                    names.add(name);
                    cons.add(conversations.get(guid));
                    cursor.close();
                    continue;
                }
                cursor.close();
            }
            if (searchListView.getVisibility() != View.VISIBLE) searchListView.setVisibility(View.VISIBLE);
            // A new adapter replaces the old one on every keystroke, even when nothing matched,
            // leaving an empty but visible list.
            searchListView.setAdapter(new MessageAdapter(names, cons));
        } else {
            new AsyncTask<Void, Void, List<ShopInfo>>() {
                @Override
                protected List<ShopInfo> doInBackground(Void... params) {
                    // Always asks for the first page of at most 20 shops; there is no paging past
                    // that.
                    String searchString = Common.getNetString(App.getInstance(), "http://search.example/shop.aspx", new String[]{
                            "action", "getnearshop",
                            "longitude", String.valueOf(longitude),
                            "position", position,
                            "detailaddr", detailaddr,
                            "latitude", String.valueOf(latitude),
                            "page", "1",
                            "size", "20",
                            "checktype", "all",
                            "searchword", search,
                            "type", String.valueOf(businessType),
                    });
                    Logger.d(search + "  " + latitude + "  " + longitude + " search shop = " + searchString);
                    List<ShopInfo> shopes = new ArrayList<ShopInfo>();
                    // If the response cannot be parsed, the shops parsed before the error are
                    // kept, so a wholly invalid response yields an empty list.
                    try {
                        JSONArray array = new JSONArray(searchString);
                        for (int i = 0; i < array.length(); i++) {
                            shopes.add(parseShopInfo(array.getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return shopes;
                }

                @Override
                protected void onPostExecute(List<ShopInfo> result) {
                    // An empty result only shows a toast; the list from the previous search stays
                    // on screen.
                    if (result.size() == 0)
                        Toast.makeText(getApplicationContext(), "没有找到相应的记录", Toast.LENGTH_LONG).show();
                    else {
                        if (searchListView.getVisibility() != View.VISIBLE)
                            searchListView.setVisibility(View.VISIBLE);
                        searchListView.setAdapter(new ShopAdapter(result));
                    }
                }
            }.execute();
        }
    }

    /**
     * Holds two lists that must be the same length and share indexes, as built by doSearch;
     * getCount uses only the conversation list.
     */
    class MessageAdapter extends BaseAdapter {
        /**
         * 86,400,000 milliseconds, the age past which a row shows a date instead of a time.
         */
        private static final int DAY_MILL = 1000 * 60 * 60 * 24;
        private List<EMConversation> conversations;
        private List<String> chatNames;

        public MessageAdapter(List<String> name, List<EMConversation> con) {
            chatNames = name;
            conversations = con;
        }

        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public EMConversation getItem(int position) {
            return conversations.get(position);
        }

        public String getChatName(int position) {
            return chatNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows are identified by position alone; the id is always 0.
            return 0;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when offered, so the fields set below overwrite the values of
            // whichever conversation used it before.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_message_item, null);
            }
            TextView name = (TextView) convertView.findViewById(R.id.jishi_item_name);
            EMConversation conversation = conversations.get(position);
            String chatName = chatNames.get(position);
            String guid = conversation.getUserName();
            List<EMMessage> chats = conversation.getAllMessages();
            // A conversation without messages returns the row as inflated or recycled, skipping
            // badge, head image, name and time.
            if (chats == null || chats.size() == 0) {
                return convertView;
            }
            //未读消息数
            TextView notReadIcon = (TextView) convertView.findViewById(R.id.message_not_read_number);
            Integer notRead = conversation.getUnreadMsgCount();
            if (notRead == null)
                notRead = 0;
            // A positive count shows the badge with the number; otherwise the badge becomes
            // INVISIBLE, keeping its space so the row layout does not shift.
            if (notRead > 0) {
                if (notReadIcon.getVisibility() != View.VISIBLE)
                    notReadIcon.setVisibility(View.VISIBLE);
                notReadIcon.setText(String.valueOf(notRead));
            } else {
                if (notReadIcon.getVisibility() != View.INVISIBLE)
                    notReadIcon.setVisibility(View.INVISIBLE);
            }
            ImageView headImage = (ImageView) convertView.findViewById(R.id.jishi_head);
            // Head choice: "admin" uses a bundled image; otherwise, only when a chat name is
            // known, a cached head file is used if present, "award" and "server" get their own
            // bundled images, and anything else gets a placeholder.
            if ("admin".equals(guid)) {
                chatName = "系统消息";
                headImage.setImageResource(R.drawable.admin);
            } else if (chatName != null) {
                File headFile = new File(Common.getCacheDir(parent.getContext(), "head"), guid);
                if (headFile.exists()) {
                    // The decoded bitmap is cached under the guid, so scrolling back to a row does
                    // not read the file again.
                    Bitmap headBmp = ImageCache.getInstance().get(guid);
                    if (headBmp == null) {
                        InputStream in = null;
                        try {
                            in = new FileInputStream(headFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        headBmp = BitmapFactory.decodeStream(in);
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (ImageCache.getInstance() != null && headBmp != null)
                            ImageCache.getInstance().put(guid, headBmp);
                    }
                    // If the file could not be opened or decoded, the row falls back to the shared
                    // placeholder.
                    if (headBmp != null) {
                        headImage.setImageBitmap(headBmp);
                    } else {
                        // "temp_head" is a shared cache key, so the placeholder resource is
                        // decoded once and reused by every row that needs it.
                        Bitmap tempHead = ImageCache.getInstance().get("temp_head");
                        if (tempHead == null) {
                            tempHead = BitmapFactory.decodeResource(getResources(), R.drawable.temp_head_rect);
                            ImageCache.getInstance().put("temp_head", tempHead);
                        }
                        headImage.setImageBitmap(tempHead);
                    }
                } else if ("award".equals(guid)) {//奖励消息
                    Bitmap tempHead = ImageCache.getInstance().get("award");
                    if (tempHead == null) {
                        tempHead = BitmapFactory.decodeResource(getResources(), R.drawable.award);
                        ImageCache.getInstance().put("award", tempHead);
                    }
                    headImage.setImageBitmap(tempHead);
                    chatName = "奖励消息";

                } else if ("server".equals(guid)) {//服务消息
                    Bitmap tempHead = ImageCache.getInstance().get("server");
                    if (tempHead == null) {
                        tempHead = BitmapFactory.decodeResource(getResources(), R.drawable.call_buzhang);
                        ImageCache.getInstance().put("server", tempHead);
                    }
                    headImage.setImageBitmap(tempHead);
                    chatName = "服务消息";

                } else {
                    Bitmap tempHead = ImageCache.getInstance().get("temp_head");
                    if (tempHead == null) {
                        tempHead = BitmapFactory.decodeResource(getResources(), R.drawable.temp_head_rect);
                        ImageCache.getInstance().put("temp_head", tempHead);
                    }
                    headImage.setImageBitmap(tempHead);
                    // The placeholder is shown first, then the image view, target file and guid
                    // are handed to ChatHistroyHeadTool.
                    new ChatHistroyHeadTool().getChatHead(App.getInstance(), headImage, headFile, guid);
                }
            }
            TextView message = (TextView) convertView.findViewById(R.id.jishi_state);
            name.setText(chatName);
            TextView time = (TextView) convertView.findViewById(R.id.jishi_distance);
            // The last message in the list drives both the time label and the preview text.
            int index = chats.size() - 1;
            if (index >= 0) {
                // Messages older than one day show month and day; newer ones show 24-hour time. A
                // message 25 hours old shows its date, one 23 hours old shows a time such as
                // 14:05.
                if (System.currentTimeMillis() - chats.get(index).getMsgTime() > DAY_MILL) {
                    time.setText(DateFormat.format("MM月dd", chats.get(index).getMsgTime()));
                } else {
                    time.setText(DateFormat.format("kk:mm", chats.get(index).getMsgTime()));
                }
                message.setText(
                        SmileUtils.getSmiledText(parent.getContext(),
                                NearServiceActivity.getMessageDigest(chats.get(index), parent.getContext())),
                        TextView.BufferType.SPANNABLE);
            } else {
                time.setText(null);
                message.setText(null);
            }
            return convertView;
        }
    }

    /**
     * Shows one row per ShopInfo with its name and distance; a null list counts as empty.
     */
    class ShopAdapter extends BaseAdapter {
        List<ShopInfo> shopes;

        public ShopAdapter(List<ShopInfo> shopes) {
            this.shopes = shopes;
        }

        @Override
        public int getCount() {
            return shopes == null ? 0 : shopes.size();
        }

        /**
         * Swaps in a new list and redraws; doSearch does not use this and creates a new adapter
         * per search.
         */
        public void notify(List<ShopInfo> shopes) {
            this.shopes = shopes;
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return shopes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.search_shop_item, null);
            }
            TextView name = (TextView) convertView.findViewById(R.id.search_shop_name);
            name.setText(shopes.get(position).getShopName());
            TextView distance = (TextView) convertView.findViewById(R.id.search_shop_distance);
            DecimalFormat df = new DecimalFormat("0.00");
            // Distance in metres divided by 1000 with two decimals: 1234 becomes "1.23km" followed
            // by two spaces.
            distance.setText(df.format(shopes.get(position).getDistance() / 1000f) + "km" + "  ");
            return convertView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK passes the new shop data back to this screen's caller and closes it; a
        // cancelled add leaves the search open.
        if(resultCode == RESULT_OK){
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Builds a simple flow layout from the saved queries, placing each label by explicit margins
     * in a RelativeLayout.
     */
    private void initSearchRecentView(){
        SharedPreferences shared = getSharedPreferences(SEARCH_RECENT, MODE_PRIVATE);
        @SuppressWarnings("unchecked")
        Map<String,String> allRecents = (Map<String, String>) shared.getAll();
        if(allRecents != null && allRecents.size() > 0){
            // Label order follows the map returned by getAll, not the timestamp keys, so it need
            // not match the order of saving.
            Iterator<String> iter = allRecents.values().iterator();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Usable row width is the screen width minus 24dp of side space.
            int width = (int) (dm.widthPixels - 24 * dm.density);
            ViewGroup parent = (ViewGroup) findViewById(R.id.search_recent_item_parent);
            int x = 0, y = 0;
            int left = getResources().getDimensionPixelSize(R.dimen.search_recent_item_left);
            int top = getResources().getDimensionPixelSize(R.dimen.search_recent_item_height);
            View.OnClickListener listener = new RecentClickListener();
            while(iter.hasNext()){
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                String recent = iter.next();
                TextView text = new TextView(this);
                text.setTextColor(getResources().getColor(R.color.gray_text));
                text.setTextSize(16.0f);
                text.setText(recent);
                text.setBackgroundResource(R.drawable.draw_line_circle_small);
                // Each label's width is the measured text plus 12dp allowance for the background
                // padding.
                int textWidth = (int) (text.getPaint().measureText(recent) + 12 * dm.density);
                Logger.d("textWidth = " + textWidth);
                text.setOnClickListener(listener);
                // When the next label would pass the row width it starts a new row at x 0, one row
                // height lower. With width 1000, x 900 and a 150-pixel label, it moves down
                // instead of overflowing.
                if(x + textWidth > width){
                    x = 0;
                    y += top;
                    params.leftMargin = x;
                    params.topMargin = y;
                    parent.addView(text, params);
                }else{
                    params.leftMargin = x;
                    params.topMargin = y;
                    parent.addView(text, params);

                }
                // Advances past the label plus the configured gap; a label wider than the row by
                // itself is still placed at x 0 and overflows.
                x += left + textWidth;
            }
        }
    }

    /**
     * Setting the text fires the search box's TextWatcher, so tapping a label runs the search
     * right away.
     */
    class RecentClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            saveSearch = false;
            searchEdit.setText(((TextView)v).getText());
        }
    }

    /**
     * Adds no behavior beyond the superclass call.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
