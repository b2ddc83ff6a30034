/*
 * Binds each row of a talk-history cursor to a reused row view. newView inflates the row and keeps
 * its child views in a ViewHolder tag. bindView builds a Group from the cursor's current row and
 * fills in the title, relative time, icon, purchase badge, unread count and last message. Icons
 * load through a Volley queue and ImageLoader owned by this adapter, and each row keeps its
 * pending request so a recycled row can cancel it. Last talks come from Fc2Talk.talk and are
 * memoized per group id in an LRU that changeCursor empties.
 */
package us.fc2.talk.view;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.fc2.util.shortTime.ShortTimeAgo;

import java.util.Set;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.data.Contact;
import us.fc2.talk.data.Group;
import us.fc2.talk.data.Talk;

/**
 * トーク履歴のリストアイテムをラップするクラス
 */
public class TalkRoomAdapter extends CursorAdapter {
	private LayoutInflater mInflator;
	private Context mContext;
	private Drawable mDefaultGroupDrawable;
	private Drawable mDefaultTalkRoomDrawable;
	/**
	 * Maps group id to that group's last Talk, holding at most 20 entries. With more than 20
	 * groups, the least recently bound ones are fetched again when they are shown.
	 */
	private LruCache<String, Talk> mCache = new LruCache<String, Talk>(20);

	//画像読み込み関連
	private ImageLoader mImageLoader;
	private RequestQueue mQueue;
	
	static class ViewHolder {
		public ImageView iconView;
		public ImageView iconPlusView;
		public TextView nameView;
		public EmoticonTextView messageView;
		public TextView timeView;
		public TextView indicatorView;
		public TextView payPointView;
		/**
		 * Pending icon load for this row. bindView cancels it before reusing the view for another
		 * group, so a late response cannot paint the old group's icon here.
		 */
		public ImageLoader.ImageContainer request;
	}
	
	public TalkRoomAdapter(Context context, Cursor c) {
		// Passing false turns off auto-requery, so the data changes only when a cursor is swapped
		// in.
		super(context, c, false);
		mContext = context;
		mInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Resources r = context.getResources();
		mDefaultGroupDrawable = r.getDrawable(R.drawable.ic_group_picture);
		mDefaultTalkRoomDrawable = r.getDrawable(R.drawable.ic_contact_picture);
		// Each adapter has its own queue. resumeLoading and pauseLoading start and stop it.
		this.mQueue = Volley.newRequestQueue(mContext);
		this.mImageLoader = new ImageLoader(this.mQueue, Fc2Talk.cache);
	}
	
	/**
	 * The cache is emptied before the swap, so rows bound from the new cursor never show last
	 * talks cached from the old one.
	 */
	@Override
	public void changeCursor(Cursor cursor) {
		// 最後の発言キャッシュをクリア
		mCache.evictAll();
		
		// スーパークラスの同名メソッドの処理を実行
		super.changeCursor(cursor);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = mInflator.inflate(R.layout.talk_room_row, null);
		
		ViewHolder h = new ViewHolder();
		h.iconView = (ImageView)v.findViewById(R.id.image_icon);
		h.iconPlusView = (ImageView)v.findViewById(R.id.image_plus_icon);
		h.nameView = (TextView)v.findViewById(R.id.text_name);
		h.messageView = (EmoticonTextView)v.findViewById(R.id.text_message);
		h.messageView.setEmoticonDatabase(Fc2Talk.emoticons);
		h.timeView = (TextView)v.findViewById(R.id.text_posted);
		h.indicatorView = (TextView)v.findViewById(R.id.text_indicator);
		h.payPointView = (TextView)v.findViewById(R.id.text_point);
		// Starts empty so that the first bindView has nothing to cancel.
		h.request = null;
		v.setTag(h);
		
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder h = (ViewHolder)view.getTag();

		final Group group = new Group(cursor);
		final String title = group.getTitle(mContext);
		
		// A null or empty title falls back to the no_member string.
		if(title != null && title.length()>0){
			h.nameView.setText(title);
		}else{
			h.nameView.setText(R.string.no_member);
		}
		
		//時刻の表示
		final long last =group.getLastUpdateTime();
		h.timeView.setText(ShortTimeAgo.getShortTime(mContext, last));
		
		//アイコンの読み込み
		//先にキャンセル
		if(h.request != null){
			// Cancelled before any new branch runs, because every branch below either replaces or
			// clears h.request.
			h.request.cancelRequest();
		}
		// For a talk room, the icon is the thumbnail of the first member, other than the signed-in
		// account, whose URL matches the pattern. The size check breaks on the first pass when
		// there are more than two member ids. For example, {me, A} shows A's picture, while {me,
		// A, B} keeps url null and shows the default drawable.
		if(group.isTalkRoom()){
			//トークルームであれば相手のアイコンURLを取得する
			String url = null;
			Set<String> memberIds = group.getMemberIds();
			for (String id : memberIds) {
				if(group.getMemberIds().size() > 2){
					break;
				}
				Contact member = Fc2Talk.talk.getContactByUserId(id);
				if (member != null) {
					// 自分以外
					if (member.getUserId().equals(Fc2Talk.account.getUserId())){
						continue;
					}
					String tempUrl = member.getThumbnailUrl();
					if(tempUrl != null && tempUrl.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")){
						url = tempUrl;
						break;
					}
				}
			}
			if(url != null && url.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")){
				// The placeholder and the error image are both the contact picture, so a failed
				// download looks the same as a room with no icon.
				ImageLoader.ImageListener l = ImageLoader.getImageListener(h.iconView, R.drawable.ic_contact_picture, R.drawable.ic_contact_picture);
				h.request = this.mImageLoader.get(url, l);
			}else{
				h.iconView.setImageDrawable(mDefaultTalkRoomDrawable);
				// No load is running, so nothing will be cancelled on the next bind.
				h.request = null;
			}
		}else{
			//グループであればアイコンを読み込む
			String url = group.getGroupIconUrl();
			if(url != null && url.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")){
				ImageLoader.ImageListener l = ImageLoader.getImageListener(h.iconView, R.drawable.ic_group_picture, R.drawable.ic_group_picture);
				h.request = this.mImageLoader.get(url, l);
			}else{
				h.iconView.setImageDrawable(mDefaultGroupDrawable);
				h.request = null;
			}
		}
		
        // ポイント有料設定の有無でアイコン変更
        h.payPointView.setVisibility(View.GONE);
        // The point label is hidden first, and only NEED_POINT with a positive point count shows
        // it again. This way a recycled row never keeps a stale label. NEED_POINT with 0 points
        // shows the point badge but no count.
        switch (group.getPurchaseState()) {
            case NONE:
                h.iconPlusView.setVisibility(View.GONE);
                break;
            case FRIEND:
                h.iconPlusView.setVisibility(View.VISIBLE);
                h.iconPlusView.setImageResource(R.drawable.userinfo_friend);
                break;
            case GROUP:
                h.iconPlusView.setVisibility(View.VISIBLE);
                h.iconPlusView.setImageResource(R.drawable.userinfo_group);
                break;
            case NEED_POINT:
                h.iconPlusView.setVisibility(View.VISIBLE);
                h.iconPlusView.setImageResource(R.drawable.userinfo_point);
            	int point = group.getPayPoint();
            	if(point > 0){
            		h.payPointView.setVisibility(View.VISIBLE);
            		h.payPointView.setText(h.payPointView.getResources().getString(R.string.format_point_short, point));
            	}
            	break;
            case GET_POINT:
            	h.iconPlusView.setVisibility(View.VISIBLE);
                h.iconPlusView.setImageResource(R.drawable.userinfo_pointget);
            	break;
            default:
                break;
        }
		
		//未読件数の設定
        int unread = group.getUnreadCount();
		// Zero or a negative count hides the indicator, so a recycled row doesn't keep the
		// previous count.
		if(unread > 0){
			h.indicatorView.setText(Integer.toString(unread));
			h.indicatorView.setVisibility(View.VISIBLE);
		}else{
	        h.indicatorView.setVisibility(View.GONE);
		}
		
        // 最後の発言をキャッシュから取得、無ければ取得してキャッシュへ
        String groupId = group.getGroupId();
        // Only non-null talks are cached, so a group with no last talk is looked up again on every
        // bind.
        Talk talk = mCache.get(groupId);
        if (talk == null) {
    		talk = Fc2Talk.talk.getLastTalk(groupId);
            if (talk != null) {
            	mCache.put(groupId, talk);
            }
        }
        
        // グループの最終発言メッセージが設定されていれば表示する
		String groupLastMessage = group.getLastMessage();
		// The group's own last message wins unless it is exactly the empty string. In that case
		// the cached Talk's body is shown, or nothing if there is none.
		if(!"".equals(groupLastMessage)){
			h.messageView.setSpannedText(groupLastMessage);
		}else{
	        if(talk != null){
	        	h.messageView.setSpannedText(talk.getBodyText(mContext));
	        }else{
	        	h.messageView.setSpannedText("");
	        }
		}
	}
	
	public void resumeLoading(){
		this.mQueue.start();
	}
	
	public void pauseLoading(){
		// Stopping the queue halts dispatch of queued icon requests until resumeLoading starts it
		// again.
		this.mQueue.stop();
	}

	/**
	 * アダプタから選択された項目のグループIDを取得する
	 */
	@Override
	public String getItem(int position) {
		// super.getItem moves the cursor to the position and returns it. The item handed to
		// callers is the group id string, not the cursor.
		Cursor c = (Cursor) super.getItem(position);
		return new Group(c).getGroupId();
	}

}
