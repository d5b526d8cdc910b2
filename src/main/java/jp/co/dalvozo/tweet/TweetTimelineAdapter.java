/*
 * Shows the tweets from a search-response JSON in a RecyclerView, in the reverse of the response
 * order. The constructor parses the JSON once and copies the tweets only when the response reports
 * selected; otherwise the list stays empty. Each TweetViewHolder binds one tweet: it starts an
 * ImageLoadTask for the avatar and fills in the screen name, the text and the formatted timestamp.
 * Taps on a row or on its button reach the BundleCallback as a Bundle whose action int tells them
 * apart, 201 for the row and 202 for the button.
 */
package jp.co.dalvozo.tweet;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.dalvozo.common.support.ThumbnailHelper.BundleCallback;
import jp.co.dalvozo.common.task.HttpUtils;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.cache2.PageInfo;
import jp.co.dalvozo.api.response.Tweet;
import jp.co.dalvozo.api.response.TweetSearchResponse;

public class TweetTimelineAdapter extends RecyclerView.Adapter {

    /** static final String フィールド */
    @SuppressWarnings("unused")
    private static final String TAG = "c";

    /** PageInfo フィールド */
    private final PageInfo configStore = LibraryManager.getInstance().getBookSession();

    /** final Tweet フィールド */
    private final ArrayList<Tweet> tweets;

    /** final BundleCallback フィールド */
    private final BundleCallback listener;

    /**
     * コンストラクタ
     *
     * @param data String
     * @param listener BundleCallback
     */
    public TweetTimelineAdapter(String data, BundleCallback listener) {
        super();
        TweetSearchResponse response = new TweetSearchResponse();
        response.parse(data);
        tweets = new ArrayList<Tweet>();
        // An unselected or unparseable response leaves an empty list, so the adapter shows no rows
        // instead of failing.
        if (response.getSelected()) {
            for (int i = 0, count = response.getTweetCount(); i < count; ++i) {
                tweets.add(response.getTweet(i));
            }
        }
        this.listener = listener;
    }

    /**
     * 表示位置に対応するツイートを逆順で取得する
     *
     * @param position 表示位置
     * @return ツイート
     */
    private Tweet getTweet(int position) {
        // Maps display positions onto the list from the end. With 5 tweets, position 0 reads index
        // 4 and position 4 reads index 0.
        return tweets.get(getItemCount() - (position + 1));
    }

    /**
     * getItemCount
     *
     * @return TweetのListサイズ
     */
    @Override
    public int getItemCount() {
        return tweets.size();
    }

    /**
     * TweetViewHolderを返す
     *
     * @param parent           RecyclerView
     * @param viewType         viewType
     * @return TweetViewHolder
     */
    public TweetViewHolder createTweetViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mrsw_viewholder_tweet_timeline, parent, false);
        return new TweetViewHolder(view);
    }

    /**
     * TweetViewHolderとして親クラスの処理に渡す
     *
     * @param holder TweetViewHolder
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Routes through bindHolder only to reach the superclass method; no holder state is
        // cleared.
        bindHolder((TweetViewHolder) holder);
    }

    /**
     * メッセージ本文、スクリーンネーム、日付、アイコン画像をセットする
     *
     * @param holder TweetViewHolder
     * @param position 表示位置
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTweetAt((TweetViewHolder) holder, position);
    }

    /**
     * 親クラスの処理を呼び出す
     *
     * @param holder TweetViewHolder
     */
    public void bindHolder(TweetViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * 各メッセージ本文、スクリーンネーム、日付、アイコン画像をセット
     *
     * @param holder TweetViewHolder
     * @param position 表示位置
     */
    public void bindTweetAt(TweetViewHolder holder, int position) {
        holder.bind(position);
    }

    /**
     * TweetViewHolderを返す
     *
     * @param parent   RecyclerView
     * @param viewType Int
     * @return TweetViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTweetViewHolder(parent, viewType);
    }

    public class TweetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView avatarView;
        private TextView screenNameView;
        private TextView tweetTextView;
        private TextView pageView;
        private TextView timestampView;
        private ImageButton twitterButton;

        /**
         * コンストラクタ
         *
         * @param view View
         */
        public TweetViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            avatarView = (ImageView) view.findViewById(R.id.mrsw_image_avatar);
            screenNameView = (TextView) view.findViewById(R.id.mrsw_text_screen_name);
            tweetTextView = (TextView) view.findViewById(R.id.mrsw_text_tweet);
            pageView = (TextView) view.findViewById(R.id.mrsw_text_page);
            timestampView = (TextView) view.findViewById(R.id.mrsw_text_timestamp);
            twitterButton = (ImageButton) view.findViewById(R.id.mrsw_image_go_to_twitter);
        }

        /**
         * 各メッセージ本文、スクリーンネーム、日付、アイコン画像をセット
         *
         * @param position 表示位置
         */
        public void bind(int position) {
            // The tweet is stored as the row's tag so that onClick can find it without looking up
            // the position.
            final Tweet tweet = getTweet(position);
            itemView.setTag(tweet);
            // The icon URL becomes params[0] of ImageLoadTask; the null callback means no one is
            // told when loading finishes.
            HttpUtils.executeParallel(new ImageLoadTask(avatarView, null), tweet.getIconUrl());
            screenNameView.setText(String.format("@%s", tweet.getScreenName()));
            tweetTextView.setText(tweet.getMessage());
            timestampView.setText(TweetApi.formatTimestamp(tweetTextView.getContext(), tweet.getCreatedAt()));
            // A new listener is made on each bind, so it always captures the tweet currently shown
            // by this holder.
            twitterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putInt("action", 202);
                    b.putString("screenName", tweet.getScreenName());
                    listener.onBundleReceived(b);
                }
            });
        }

        /**
         * クリックリスナー
         *
         * @param view View
         */
        @Override
        public void onClick(View view) {
            // Relies on bind having set the tag; the Bundle carries the tweet id and the page
            // number for the receiver.
            Tweet tweet = (Tweet) view.getTag();
            Bundle b = new Bundle();
            b.putInt("action", 201);
            b.putString("tweetId", tweet.getTweetId());
            b.putString("pageId", tweet.getPageNo());
            listener.onBundleReceived(b);
        }
    }
}
