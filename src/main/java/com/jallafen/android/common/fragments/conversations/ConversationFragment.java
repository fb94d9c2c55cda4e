/*
 * Shows one conversation: a header with its subject, creation date and first message body, a list
 * of the later messages, a Delete menu item and a comment box. When the view is created, an inner
 * ConversationDataSource is built with this fragment as both its data delegate and its selection
 * delegate; it loads the conversation and then the peer user. Only once both have arrived does it
 * report data and a non-zero row count, which lets updateMainUi fill the header. Posting a comment
 * replaces the adapter with a fresh one, which reloads everything. The screen title and the
 * sending dialog's text depend on the current user's trainer status.
 */
package com.jallafen.android.common.fragments.conversations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.Message;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.conversations.ConversationMessageCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationFragment extends ContentFragment {

    private static final String TAG = "ConversationFragment";

	/**
	 * Id of the conversation shown. It is used for loading, deleting and posting comments.
	 */
	@PIArg protected Long conversationId;

	@PIView private ListView listView;
	@PIView private TextView subjectTextView;
	@PIView private TextView dateTextView;
	@PIView private TextView bodyTextView;
	@PIView private EditText commentTextView;

	/**
	 * Progress dialog built in onCreate. It is shown when a comment request begins and dismissed
	 * when it resolves.
	 */
	private LoadingDialog mDialog;

	///////////////
	// Lifecycle //
	///////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base class runs its
		// own onCreate.
		setLoadArgs(true);
		super.onCreate(savedInstanceState);

        // The default wording applies only to a user who has no assigned trainer and is not a
        // trainer; any other user gets the trainer wording.
        if (!User.currentUser().hasAssignedTrainer() && !User.currentUser().getIsTrainer()) {
            this.mTitle = getString(R.string.menu_conversations_default);
            mDialog = new LoadingDialog(getMainActivity())
                    .setMessage(getString(R.string.conversations_alert_sending_default))
                    .setFinalMessage(getString(R.string.conversations_alert_sent_default))
                    .setTimeOut(AppRequest.LONG_TIMEOUT);
        } else {
            this.mTitle = getString(R.string.menu_conversations_trainer);
            mDialog = new LoadingDialog(getMainActivity())
                    .setMessage(getString(R.string.conversations_alert_sending_trainer))
                    .setFinalMessage(getString(R.string.conversations_alert_sent_trainer))
                    .setTimeOut(AppRequest.LONG_TIMEOUT);
        }

		this.mLayout = R.layout.fragment_conversation;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // The fragment passes itself twice, as the data-source delegate and as the selection
        // delegate.
        this.adapter = new ConversationDataSource(listView.getContext(), this, this);
		listView.setAdapter(adapter);

		// Usually fills nothing yet, because the data source has not loaded; the header is filled
		// once canShowData turns true.
		updateMainUi();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (showBack)
		{
			showBackCaret();
		}
		else
		{
			hideBackCaret();
		}

		getMainActivity().hideBottomBar();

        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ConversationFragment"));
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // While the navigation drawer is open, the Delete item is not added.
        if (getMainActivity().isDrawerOpen()) { return; }

        menu.add(0, R.id.delete, 0, getString(R.string.delete)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    public void selected(String action, String type, String value) {
        super.selected(action, type, value);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // The header views read from the conversation and its first message, so they are filled
        // only when both the conversation and the peer user are present.
        if (adapter != null && adapter.canShowData()) {
            updateSubjectUI();
            updateDateUI();
            updateBodyUI();
        }
    }

	///////////////////////////////
	// Deletes current Conversation
	///////////////////////////////

	@PIMenuMethod
	private void onMenuItemClickDelete(MenuItem menuItem)
	{
		final String title = getString(R.string.alert_warning);
		final String message = getString(R.string.conversations_alert_delete);

		// Deleting needs an explicit confirmation first.
		getMainActivity().getDialogModule().makeQuestion(message, title, getString(R.string.alert_ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// -1 is DialogInterface.BUTTON_POSITIVE, the OK button; Cancel closes the dialog
				// and does nothing else.
				if (id == -1) {
					Conversation.deleteConversation(conversationId, new Api.ApiCallback<Conversation, String>() {
						@Override
						public void onCached(Conversation response) { }

						@Override
						public void onBegan() { }

						@Override
						public void onResolved(String failMessage, Conversation response) {

							if (failMessage != null) {
								showErrorAlert("Failed to delete conversation.");

							} else {

								// The fragment may already be detached when the reply arrives; in
								// that case there is nothing to pop.
								FragmentManager fragmentManager = getFragmentManager();
								if (fragmentManager != null) {
									fragmentManager.popBackStack();
								}
							}
						}
					});
				}
			}
		});
	}

	///////////////////////////
	// Adds a new Comment
	///////////////////////////

	@SuppressWarnings("unused")
	@PIMethod
	private void onClickCommentButtonView() {
		String comment = commentTextView.getText().toString();

		// An empty or null comment never reaches the network; the user only sees a toast.
		if (StringUtils.stringNullOrEmpty(comment)) {
			Toast.makeText(getMainActivity(), getString(R.string.alert_no_comment), Toast.LENGTH_LONG).show();

		} else if (canPerformActionWithAuthenticationAndNetwork()) {
			Message.createMessage(conversationId, comment, new Api.ApiCallback<Conversation, String>() {
				@Override
				public void onCached(Conversation response) { }

				@Override
				public void onBegan() {
					mDialog.show();
				}

				@Override
				public void onResolved(String failMessage, Conversation response) {
					mDialog.dismiss();

					// Skips all UI work if the fragment has lost its activity while the request
					// was running.
					if (getMainActivity() != null) {
						if (failMessage == null) {
							commentTextView.setText("");
                            // On success, a new data source is built and attached. Its constructor
                            // starts a full reload, so the new message appears.
                            adapter = new ConversationDataSource(listView.getContext(), ConversationFragment.this, ConversationFragment.this);
                            listView.setAdapter(adapter);

						} else {
							// An empty failure text is replaced so the alert is never blank.
							String alertMessage = (failMessage.length() < 1) ? "Unknown error" : failMessage;
							getMainActivity().getDialogModule().makeDialog(alertMessage, getString(R.string.alert_generic_error_title), null);
						}
					}
				}
			});
		}
	}

	////////////////////////////////////////
	// Update UI
	////////////////////////////////////////

    private void updateSubjectUI()
    {
		String subject = ((ConversationDataSource)adapter).getConversation().getSubject();
        subjectTextView.setText(subject);
    }

    private void updateDateUI()
    {
		// createdAt is turned into a java.util.Date through its millisecond value. It is then
		// printed with two-digit month, day and year separated by slashes, using the device's
		// default locale and time zone.
		Long timestamp = ((ConversationDataSource)adapter).getConversation().getCreatedAt().getMillis();
		Date date = new Date(timestamp);
		SimpleDateFormat df2 = new SimpleDateFormat("MM/dd/yy");
		String dateText = df2.format(date);
        dateTextView.setText(dateText);
    }

    private void updateBodyUI()
    {
		// The first message of the conversation is its body. The data source drops that message
		// from its list, so the body is not repeated below.
		Message message = ((ConversationDataSource)adapter).getConversation().getMessages().get(0);
		String body = message.getBody();
		bodyTextView.setText(body);
    }

	private void showErrorAlert(String message) {
		// A reply that comes after the user has left the screen shows nothing.
		if (getContext() == null) {
			return;
		}
		String title = getString(R.string.alert_error);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(message).setCancelable(true).setTitle(title).setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	//////////////////////////////////
	// Data source and helper methods
	//////////////////////////////////

    private class ConversationDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate
    {
		/**
		 * Keys for the base adapter's loading, loaded and failed flags, one per request type.
		 */
		private final static int DATA_SOURCE_REQUEST_CONVERSATION = 1;
		private final static int DATA_SOURCE_REQUEST_TRAINER = 2;

		private Conversation conversation;
		private List<Message> messages;
		private User trainer;

        public ConversationDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate)
        {
            super(context, dataSourceDelegate, selectionDelegate);

            Runnable r = new Runnable() {
                @Override
                public void run() {
                	requestData();
                }
            };
            // Runs the first request on the next pass of the current thread's looper, after the
            // constructor has returned. By then the caller can store and attach the adapter before
            // any callback touches it.
            new Handler().postDelayed(r, 10);
        }

        @Override
        protected void generateViewModelDebounced() { }

		public Conversation getConversation() {
			return conversation;
		}

		private void requestData() {
        	requestConversation();
		}

        private void requestConversation()
        {
			// Stops a second conversation request from starting while one is still in progress.
			if (isLoading(DATA_SOURCE_REQUEST_CONVERSATION)) { return; }

			Conversation.getConversation(conversationId, true, new Api.ApiCallback<Conversation, String>() {

				@Override
				public void onCached(Conversation response) {

					// A cached copy is shown right away. The network result may then call
					// processConversationResponse a second time.
					if (response != null) {
						processConversationResponse(response);
						notifyDelegateDataUpdated("conversation");
					}
				}

				@Override
				public void onBegan() {
					// A new request resets the loaded and failed flags, so they describe only this
					// request.
					setLoading(DATA_SOURCE_REQUEST_CONVERSATION);
					clearLoaded(DATA_SOURCE_REQUEST_CONVERSATION);
					clearFailed(DATA_SOURCE_REQUEST_CONVERSATION);
					notifyDelegateRequestStarted("conversation");
				}

				@Override
				public void onResolved(String failMessage, Conversation response) {
					clearLoading(DATA_SOURCE_REQUEST_CONVERSATION);

					// A null response counts as a failure even when there is no failure message.
					if (failMessage != null || response == null) {
						setFailed(DATA_SOURCE_REQUEST_CONVERSATION);

					} else {
						setLoaded(DATA_SOURCE_REQUEST_CONVERSATION);
						processConversationResponse(response);
						notifyDelegateDataUpdated("conversation");
					}

					notifyDelegateRequestResolved("conversation");
				}
			});
        }

		private void requestTrainer(Long peerId) {
			// Because of this guard, a second conversation response that arrives while the user
			// request is still running starts no duplicate request.
			if (isLoading(DATA_SOURCE_REQUEST_TRAINER)) { return; }

			User.getUser(peerId, true, new Api.ApiCallback<User, String>() {

				@Override
				public void onCached(User response) {
					if (response != null) {
						processTrainerResponse(response);
						notifyDelegateDataUpdated("trainer");
					}
				}

				@Override
				public void onBegan() {
					setLoading(DATA_SOURCE_REQUEST_TRAINER);
					clearLoaded(DATA_SOURCE_REQUEST_TRAINER);
					clearFailed(DATA_SOURCE_REQUEST_TRAINER);
					notifyDelegateRequestStarted("trainer");
				}

				@Override
				public void onResolved(String failMessage, User response) {
					clearLoading(DATA_SOURCE_REQUEST_TRAINER);

					if (failMessage != null || response == null) {
						setFailed(DATA_SOURCE_REQUEST_TRAINER);

					} else {
						setLoaded(DATA_SOURCE_REQUEST_TRAINER);
						processTrainerResponse(response);
						notifyDelegateDataUpdated("trainer");
					}

					notifyDelegateRequestResolved("trainer");
				}
			});
		}

		private void processConversationResponse(Conversation conversation) {
			this.conversation = conversation;

			if (this.conversation != null) {
				// Copies the message list before removing the first entry, so the conversation's
				// own list keeps the body message that updateBodyUI reads.
				this.messages = new ArrayList<>(this.conversation.getMessages());
				this.messages.remove(0);
				// The peer user is needed before any row can be shown, so every conversation
				// response chains this request.
				requestTrainer(this.conversation.getPeerId());
			}
		}

		private void processTrainerResponse(User trainer) {
        	this.trainer = trainer;
			// The trainer is the last piece canShowData waits for, so this is when the list first
			// gets rows.
			this.notifyDataSetChanged();
		}

		@Override
		public Boolean canShowData() {
			return (conversation != null && trainer != null);
		}

		//////////////////////////
		// BaseAdapter Override
		//////////////////////////

		@Override
		public int getCount() {

            // Returns zero rows until both requests have produced data.
            if (!canShowData()) { return 0; }
			// With no replies, one row is still shown. For example, a conversation holding only
			// its first message leaves messages empty, getCount returns 1, and getView passes a
			// null message to the cell.
			if (this.messages == null || this.messages.size() < 1) { return 1; }

			return this.messages.size();
		}

		@Override
		public Object getItem(int position) {
			return this.messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position is used as the id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {

			Message message = null;
			// Skips getItem when there are no replies, so the single placeholder row does not read
			// from an empty list.
			if (messages != null && messages.size() > 0) {
				message = (Message) getItem(position);
			}

			if (view == null) {
				// Recycled views are reused; every view handed back by the list is one created
				// here.
				view = new ConversationMessageCellView(getContext());
			}

			((ConversationMessageCellView)view).setData(conversation, message, trainer);

			return view;
		}

        @Override
	    public void selected(String action, String type, String value) {
	        // Passes selections from the list up to the selection delegate given to the
	        // constructor, which is the fragment.
	        super.notifySelectionDelegate(action, type, value);
        }
    }
}
