/*
 * Fills one message row from a message and a trainer: an avatar, a sender line, a date and the
 * body. setData stores its arguments and runs the four update methods. The image and sender-line
 * methods choose between the current user's and the trainer's details by comparing the message's
 * sender id with User.currentUser's id. A null message shows a pending row: the trainer's image,
 * the waiting and will-respond strings, and an empty date. The caret is hidden at setup.
 */
package com.jallafen.android.common.views.conversations;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.Message;
import com.jallafen.android.common.models.User;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.StateImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConversationMessageCellView extends LinearLayout {
    private static final String TAG = ConversationMessageCellView.class.getSimpleName();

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
    private Message             message;
    private User                trainer;

    public ConversationMessageCellView(Context context) {
        super(context);
        setupUI(context);
    }

    public ConversationMessageCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public ConversationMessageCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_message_cell);
    }

    /**
     * Hides the caret, which message rows do not show.
     */
    @PIMethod
    private void setupCaretImageView(ImageView caretImageView) {
        caretImageView.setVisibility(View.GONE);
    }

    /**
     * The trainer is read without a null check whenever the message is null or was sent by someone
     * else, so it must be set in those cases. User.currentUser() is also dereferenced for every
     * non-null message.
     */
    public void setData(Conversation conversation, Message message, User trainer) {
        this.conversation = conversation;
        this.message = message;
        this.trainer = trainer;

        updateImageUI();
        updateDateUI();
        updateSubjectUI();
        updateBodyUI();
    }

    private void updateImageUI() {
        String imageUrl;
        if (message == null) {
            imageUrl = this.trainer.getImageUrl();
        }
        else {
            Long senderId = message.getSenderId();
            User user = User.currentUser();
            Long userId = user.getUserId();
            // Long.equals compares by value rather than by boxed identity. A null sender id would
            // throw here.
            if (senderId.equals(userId)) {
                imageUrl = user.getImageUrl();
            }
            else {
                imageUrl = this.trainer.getImageUrl();
            }
        }
        mainImageView.setImage(imageUrl);
        // getDimension returns pixels as a float, and the cast truncates it, so 48.75 becomes 48.
        // The square size resizes the image, and the placeholder drawable is shown if loading
        // fails.
        int imageSize = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        mainImageView.resize(imageSize, imageSize).setError(R.drawable.profile_image_placeholder).load();
    }

    private void updateSubjectUI() {
        String subject;
        if (message == null) {
            subject = getResources().getString(R.string.conversation_waiting_for_response);
        }
        else {
            Long senderId = message.getSenderId();
            User user = User.currentUser();
            Long userId = user.getUserId();
            // Same sender test as updateImageUI: the current user's own messages show their
            // nickname, and any other sender shows the trainer's display name.
            if (senderId.equals(userId)) {
                subject = user.getNickname();
            }
            else {
                subject = this.trainer.getDisplayName();
            }
        }

        this.subjectTextView.setText(subject);
    }

    private void updateDateUI() {
        String date;
        if (message == null) {
            date = "";
        }
        else {
            // The last-update time is formatted as two-digit month, day and year separated by
            // slashes, using the device's default locale and time zone.
            Long dateValue = message.getUpdatedAt().getMillis();
            Date d = new Date(dateValue);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy");
            date = simpleDateFormat.format(d);
        }

        this.dateTextView.setText(date);
    }

    private void updateBodyUI() {
        String body;
        // With no message yet, the body shows the will-respond string instead of message text.
        if (message == null) {
            body = getResources().getString(R.string.conversation_will_respond);
        }
        else {
            body = message.getBody();
        }

        this.bodyTextView.setText(body);
    }
}
