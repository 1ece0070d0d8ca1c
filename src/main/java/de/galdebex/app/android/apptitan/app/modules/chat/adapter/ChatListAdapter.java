/*
 * Turns a list of chat messages into RecyclerView rows of four kinds: an empty placeholder, a
 * header card, a moderator reply and a user message. getItemViewType sorts each message into a
 * kind from its JSON and moderator flag, and returns the enum ordinal. onCreateViewHolder inflates
 * the layout for that ordinal. onBindViewHolder then fills the holder, choosing the branch by the
 * holder's runtime class. The caller's list is stored as given, and each adapter position indexes
 * it directly.
 */
package de.galdebex.app.android.apptitan.app.modules.chat.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.app.R;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.common.ItemViewType;
import de.galdebex.app.android.apptitan.app.modules.chat.model.ChatMessage;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;

import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used for its string check when classifying rows and for its application context when binding
     * moderator rows.
     */
    private TitanApp app;
    /**
     * Row order is exactly list order; position n always reads the element at index n.
     */
    private List<ChatMessage> messages;

    /**
     * Holder for the header row; it keeps the card itself so that binding can hide the whole card
     * and not just its text.
     */
    class ChatHeaderViewHolder extends RecyclerView.ViewHolder {
        CardView headerCard;
        ApptitanTextView headerText;

        public ChatHeaderViewHolder(CardView header) {
            super(header);
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            headerCard = header;
            headerText = headerCard.findViewById(R.id.header_text_view);
        }
    }

    /**
     * Moderator row; its title and avatar are fixed when bound, and only text and date come from
     * the message.
     */
    class ChatModeratorViewHolder extends RecyclerView.ViewHolder {
        ApptitanTextView itemTitle, itemDate;
        ApptitanTextView moderatorTitle;
        TitanImageView moderatorAvatar;

        public ChatModeratorViewHolder(LinearLayout item) {
            super(item);

            moderatorTitle = item.findViewById(R.id.chat_moderator_title);
            itemTitle = item.findViewById(R.id.item_title);
            itemDate = item.findViewById(R.id.item_date);
            moderatorAvatar = item.findViewById(R.id.chat_moderator_avatar);
        }
    }

    /**
     * User row, with an optional attached image shown above the default avatar.
     */
    class ChatUserViewHolder extends RecyclerView.ViewHolder {
        ApptitanTextView titleView, dateView;
        TitanImageView imageView;
        TitanImageView avatarView;

        public ChatUserViewHolder(LinearLayout item) {
            super(item);

            titleView = item.findViewById(R.id.item_title);
            dateView = item.findViewById(R.id.item_date);
            imageView = item.findViewById(R.id.item_image_view);
            avatarView = item.findViewById(R.id.chat_user_avatar);
        }
    }

    /**
     * Placeholder row for an empty history; its text colour is taken from the app theme once, when
     * the holder is created.
     */
    class ChatEmptyViewHolder extends RecyclerView.ViewHolder {

        ApptitanTextView emptyView;

        public ChatEmptyViewHolder(LinearLayout linearLayout) {
            super(linearLayout);
            emptyView = linearLayout.findViewById(R.id.apptitan_empty_view);
            emptyView.setTextColor(TitanApp.getInstance().getAppTheme().getFontColor());
        }
    }

    public ChatListAdapter(Context context, List<ChatMessage> messages) {
        app = TitanApp.getInstance();
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The order of the checks below decides precedence: a message without JSON is always the
        // empty row, and a non-blank "header_text" wins over the moderator flag.
        ChatMessage message = messages.get(position);
        String headerText = null;


        // The header text is read only when JSON exists, so headerText stays null for the empty
        // placeholder.
        if (message.getJson() != null) {
            headerText = message.getJson().optString("header_text");
        }

        // Empty Data Set
        if (message.getJson() == null) {
            return ItemViewType.TYPE_EMPTY.ordinal();
        }

        // Header should be displayed
        if (app.isValidString(headerText)) {
            return ItemViewType.TYPE_HEADER.ordinal();
        }

        if (message.isReplyFromModerator()) {
            return ItemViewType.TYPE_CHAT_MODERATOR.ordinal();
        } else {
            return ItemViewType.TYPE_CHAT_USER.ordinal();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Types are matched by ordinal, and any value not listed falls through to the user layout.
        // Each cast requires the root of the inflated layout to be that exact view class, or a
        // ClassCastException follows.
        if (viewType == ItemViewType.TYPE_HEADER.ordinal()) {
            CardView headerView = (CardView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.apptitan_header_gridview_header, parent, false);
            return new ChatHeaderViewHolder(headerView);
        } else if (viewType == ItemViewType.TYPE_CHAT_MODERATOR.ordinal()) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_module_chat_list_moderator, parent, false);
            return new ChatModeratorViewHolder(view);
        } else if (viewType == ItemViewType.TYPE_EMPTY.ordinal()) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_titan_empty_view, parent, false);
            return new ChatEmptyViewHolder(view);
        } else {
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_module_chat_list_user, parent, false);
            return new ChatUserViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class rather than view type; every holder class maps to exactly
        // one type in onCreateViewHolder.
        if (holder instanceof ChatModeratorViewHolder) {
            ChatModeratorViewHolder moderatorViewHolder = (ChatModeratorViewHolder) holder;
            ChatMessage message = messages.get(position);
            // Every moderator row shows the app name as its title and the launcher icon as a
            // circular avatar.
            moderatorViewHolder.moderatorTitle.setText(app.getApplicationContext().getString(R.string.app_name_apptitan));
            moderatorViewHolder.itemTitle.setString(message.getText());
            moderatorViewHolder.itemDate.setString(message.getCreatedAt());
            moderatorViewHolder.moderatorAvatar.setResourceId(R.drawable.ic_launcher_apptitan).setCircle().load();
        } else if (holder instanceof ChatUserViewHolder) {
            ChatUserViewHolder userViewHolder = (ChatUserViewHolder) holder;
            ChatMessage message = messages.get(position);

            userViewHolder.titleView.setString(message.getText());
            userViewHolder.dateView.setString(message.getCreatedAt());

            // Both visibility branches are needed because holders are recycled: a row that once
            // showed an image must be hidden again when it is rebound to a message with no file.
            String imageUrl = message.getFileSrc();
            if (imageUrl != null) {
                // The stored source is resolved to a scale-to-fit image address before loading.
                String imagePath = ImageSizes.resolveImageUrl(imageUrl, ImageScaleMode.SCALE_TO_FIT);
                userViewHolder.imageView.setUrl(imagePath).load();
                userViewHolder.imageView.setVisibility(View.VISIBLE);
            } else {
                userViewHolder.imageView.setVisibility(View.GONE);
            }
            // Users have no individual avatar; each user row gets the same default drawable,
            // cropped to a circle.
            userViewHolder.avatarView.setResourceId(R.drawable.avatar_default).setCircle().load();
        } else if (holder instanceof ChatEmptyViewHolder) {
            ChatEmptyViewHolder emptyViewHolder = (ChatEmptyViewHolder) holder;
        } else if (holder instanceof ChatHeaderViewHolder) {
            ChatHeaderViewHolder headerViewHolder = (ChatHeaderViewHolder) holder;
            ChatMessage message = messages.get(position);
            // getJson cannot be null here, because the header type is only assigned to messages
            // with JSON.
            String headerText = message.getJson().optString("header_text");
            if (app.isValidString(headerText)) {
                headerViewHolder.headerText.setString(headerText);
            } else {
                // When the header text is blank, the whole card is hidden, not only its text.
                headerViewHolder.headerCard.setVisibility(View.GONE);
            }
        }
    }
}
