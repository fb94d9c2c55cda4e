/*
 * A list item that summarizes one conversation from its message list: avatar, subject, date and
 * body preview. It also has view and delete actions that it reports to the selection delegate.
 * setData reads the "conversation" and "trainer" entries from the map and runs four update
 * methods. A conversation with fewer than two messages is treated as waiting: the subject line
 * shows the waiting string and the body shows the conversation's own subject. The image and date
 * use the last message whenever at least one exists. Each action passes an action name,
 * "conversation" and the conversation id as a string.
 */
package com.jallafen.android.common.views.conversations;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.Message;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.StateImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ConversationsConversationCellView extends ItemView {
    private static final String TAG = "QuestionsQuestionCellView";

    @PIView
    private StateImageView      mainImageView;

    @PIView
    private TextView            subjectTextView;

    @PIView
    private TextView            dateTextView;

    @PIView
    private TextView            bodyTextView;

    @PIView
    private ImageView           caretImageView;

    private Conversation        conversation;
    private User                trainer;

    public ConversationsConversationCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_message_cell);
    }

    /**
     * Caps the body preview at three lines, with an ellipsis at the end when the text is longer.
     */
    @PIMethod
    private void setupBodyTextView(TextView bodyTextView) {
        bodyTextView.setMaxLines(3);
        bodyTextView.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Tints the caret with the accessory color.
     */
    @PIMethod
    private void setupCaretImageView(ImageView caretImageView) {
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    /**
     * The conversation is read when the click happens, so the button reports whichever
     * conversation setData stored last.
     */
    @PIMethod
    private void setupItemButtonView(Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Concatenating the id onto "" turns it into a String for the delegate.
                notifySelectionDelegate("view", "conversation", "" + conversation.getConversationId());
            }
        });
    }

    /**
     * Reports a delete with the same arguments as view, apart from the action name.
     */
    @PIMethod
    private void onClickDeleteView() {
        notifySelectionDelegate("delete", "conversation", "" + conversation.getConversationId());
    }

    public Conversation getConversation() {
        return this.conversation;
    }

    /**
     * The raw map is cast without checks, so entries of another type throw ClassCastException, and
     * a missing entry becomes null. updateImageUI tolerates nulls, but the other three update
     * methods dereference conversation directly, so the "conversation" entry must be present.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void setData(Map data) {
        super.setData(data);

        this.conversation = (Conversation) data.get("conversation");
        this.trainer = (User) data.get("trainer");

        updateImageUI();
        updateDateUI();
        updateSubjectUI();
        updateBodyUI();
    }

    /**
     * Shows the trainer's image by default and switches to the current user's image only when the
     * last message was sent by the current user. Nothing is set when either the conversation or
     * the trainer is null.
     */
    private void updateImageUI() {
        if (conversation != null && trainer != null) {
            String imageUrl = this.trainer.getImageUrl();
            List<Message> messages = this.conversation.getMessages();
            if (messages != null && messages.size() > 0) {
                Message message = messages.get(messages.size() - 1);
                Long senderId = message.getSenderId();
                User user = User.currentUser();
                Long userId = user.getUserId();
                if (senderId.equals(userId)) {
                    imageUrl = user.getImageUrl();
                }
            }

            mainImageView.setImage(imageUrl);

            int imageSize = (int) getResources().getDimension(R.dimen.ex_item_image_width);
            mainImageView.resize(imageSize, imageSize).setError(R.drawable.profile_image_placeholder).load();
        }
    }

    private void updateSubjectUI() {
        List<Message> messages = this.conversation.getMessages();
        // With one message the subject line shows the waiting string; with two or more it shows
        // the conversation's subject. The threshold is greater than 1, not greater than 0.
        if (messages != null && messages.size() > 1) {
            String subject = this.conversation.getSubject();
            this.subjectTextView.setText(subject);
        }
        else {
            this.subjectTextView.setText(getResources().getString(R.string.conversation_waiting_for_response));
        }
    }

    /**
     * Uses the last message's update time, or the conversation's own update time when there are no
     * messages. The format is the same two-digit month/day/year pattern in the default locale and
     * time zone.
     */
    private void updateDateUI() {
        List<Message> messages = this.conversation.getMessages();
        if (messages != null && messages.size() > 0) {
            Message message = messages.get(messages.size() - 1);
            Long dateValue = message.getUpdatedAt().getMillis();
            Date d = new Date(dateValue);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy");
            String date = simpleDateFormat.format(d);
            this.dateTextView.setText(date);
        }
        else {
            Long dateValue = this.conversation.getUpdatedAt().getMillis();
            Date d = new Date(dateValue);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy");
            String date = simpleDateFormat.format(d);
            this.dateTextView.setText(date);
        }
    }

    private void updateBodyUI() {
        List<Message> messages = this.conversation.getMessages();
        // With three messages the preview shows the third message's body; with zero or one it
        // shows the conversation's subject instead.
        if (messages != null && messages.size() > 1) {
            Message message = messages.get(messages.size() - 1);
            String body = message.getBody();
            this.bodyTextView.setText(body);
        }
        else {
            String body = this.conversation.getSubject();
            this.bodyTextView.setText(body);
        }
    }
}
