/*
 * Lists the current user's conversations and opens one when a row or the ask menu item is picked.
 * The title, empty-view text and menu label all depend on whether the user is a trainer or has an
 * assigned trainer. onViewCreated builds the inner data source, which loads conversations shortly
 * afterwards. Any non-empty conversations result, cached or fresh, triggers a lookup of the peer
 * users, and getView pairs each conversation with the user stored under its peer ID. Row actions
 * come back through the data source's selected method, which either opens a ConversationFragment
 * or deletes the conversation and drops its row.
 */
package com.jallafen.android.common.fragments.conversations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.conversations.ConversationsConversationCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data source is an inner class, so it calls this fragment's getMainActivity, getString and
 * getActivity directly.
 */
public class ConversationsFragment extends ContentFragment {
    private static final String TAG = "ConversationsFragment";

    /**
     * When this holds a value once super.onCreate has returned, onCreate opens that conversation
     * after a delay.
     */
    @PIArg protected Long conversationId;
    @PIView private ListView listView;
    @PIView private ImageView emptyImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set ahead of super.onCreate; conversationId is only read after that call returns.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // Set the title
        if (User.currentUser().hasAssignedTrainer() || User.currentUser().getIsTrainer()) {
            // Trainers and clients with an assigned trainer share one title; every other user gets
            // the default title.
            mTitle = getString(R.string.menu_conversations_trainer);
        } else {
            mTitle = getString(R.string.menu_conversations_default);
        }

        // Set the layout
        this.mLayout = R.layout.fragment_conversations;

        if (conversationId != null) {
            // The 500 ms delay is passed to showConversation, whose runnable does nothing if the
            // activity has gone by then.
            this.showConversation(conversationId, 500);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Set the message in the empty view
        if (User.currentUser().getIsTrainer()) {
            // The trainer check comes first, so a trainer who also has an assigned trainer gets
            // the trainer prompt. The title, by contrast, treats both cases the same way.
            this.emptyTextView.setText(R.string.ask_a_trainer_empty_prompt_trainer);
        } else if (User.currentUser().hasAssignedTrainer()) {
            this.emptyTextView.setText(R.string.ask_a_trainer_empty_prompt_client);
        } else {
            this.emptyTextView.setText(R.string.ask_a_trainer_empty_prompt_default);
        }

        // Update the UI
        this.updateMainUi();

        // Setup the adapter
        this.adapter = new ConversationsDataSource(listView.getContext(), this, this);
        // updateMainUi runs just before the adapter is assigned. On the first pass its null check
        // therefore skips canShowData. The fragment is passed both as the screen delegate and as
        // the selection delegate.
        this.listView.setAdapter(this.adapter);
    }

    @Override
    public void onResume() {

        super.onResume();

        // The back caret follows the showBack flag on every resume, not only on the first.
        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }

        // The bottom bar is hidden again on each resume.
        getMainActivity().hideBottomBar();

        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        // A Tag Manager screenView event with this fixed screen name is pushed each time the
        // screen resumes.
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ConversationsFragment"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        super.onCreateOptionsMenu(menu, menuInflater);

        // While the drawer is open, only the base class's menu items are shown.
        if (getMainActivity().isDrawerOpen()) { return; }

        if (User.currentUser().hasAssignedTrainer() || User.currentUser().getIsTrainer()) {
            // Both branches use the same item ID, R.id.ask, and differ only in label, so
            // onMenuItemClickAsk serves both.
            menu.add(0, R.id.ask, 0, getString(R.string.new_message))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            menu.add(0, R.id.ask, 0, getString(R.string.ask))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }



        // Runs after the item is added, so the ask item is included when PowerInflater wires up
        // the click handlers.
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    public void selected(String action, String type, String value) {

        // Adds nothing to the base behaviour. Row actions are handled by the data source's own
        // selected method.
        super.selected(action, type, value);

    }

    @Override
    protected void updateMainUi() {

        super.updateMainUi();

        if (this.adapter != null && !this.adapter.canShowData()) {

        }
    }

    @PIMenuMethod
    private void onMenuItemClickAsk(MenuItem menuItem) {
        // ShowBack true makes the opened AskFragment show a back caret, matching how this fragment
        // reads that flag.
        Bundle args = new Bundle();
        args.putBoolean("ShowBack", true);
        getMainActivity().getDrawerLayoutModule().replaceFragment(AskFragment.class, args,
                true, R.id.ContentView, getString(R.string.tag_ask));
        // Closes the drawer after the swap in case it was open when the item was tapped.
        getMainActivity().getDrawerLayout().closeDrawers();
    }

    @PIMethod
    private void setupEmptyImageView(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        // SRC_ATOP paints the colour only where the drawable already has pixels, so the icon keeps
        // its shape and takes the chrome colour.
        drawable.setColorFilter(getResources().getColor(R.color.main_chrome_color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * The lookup is deferred by ms milliseconds. conversationId is final so the anonymous runnable
     * can capture it.
     */
    private void showConversation(final Long conversationId, Integer ms) {

        Runnable runnable = new Runnable() {
            public void run() {
                // Nothing is opened once the user has left this screen.
                if (getMainActivity() == null) {
                    return;
                }
                Bundle args = new Bundle();
                args.putBoolean("ShowBack", true);
                // Uses the same arguments and tag as the row "view" action, so both paths open an
                // identical ConversationFragment.
                args.putLong("conversationId", conversationId);
                getMainActivity().getDrawerLayoutModule().replaceFragment(ConversationFragment.class,
                        args, true, R.id.ContentView, getString(R.string.tag_conversation));
            }
        };

        // A no-argument Handler binds to the calling thread's Looper, so the runnable later runs
        // on that thread, here the main thread from onCreate.
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(runnable, ms);
    }

    /**
     * Manages a list of conversations for data source.
     */
    private class ConversationsDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * These keys index the base class's loading, loaded and failed flags, so the two requests
         * are tracked separately.
         */
        private static final int DATA_SOURCE_REQUEST_CONVERSATIONS = 1;
        private static final int DATA_SOURCE_REQUEST_TRAINERS = 2;

        /**
         * This list is replaced wholesale by each response. Deletions remove items from whichever
         * list the latest response supplied.
         */
        private List<Conversation> conversations = new ArrayList();
        /**
         * Starts as an empty, non-null map, so canShowData is true as soon as conversations
         * arrive, before any trainers are known. Until then getView passes a null trainer.
         */
        private Map<Long,User> trainers = new HashMap<Long, User>();

        public ConversationsDataSource(Context context,
                                         ScreenDataSourceDelegate delegate,
                                         SelectionDelegate selectionDelegate) {

            // Holds the fragment as screen delegate and selection delegate. All notify calls below
            // go to it.
            super(context, delegate, selectionDelegate);

            // Post the data load shortly after construction
            Runnable runnable = new Runnable() {
                public void run() {
                    requestData();
                }
            };

            android.os.Handler handler = new android.os.Handler();
            // The 10 ms post lets the constructor return first. setAdapter then completes before
            // any load callback calls notifyDataSetChanged.
            handler.postDelayed(runnable, 10);
        }

        public List<Conversation> getConversations() {
            return conversations;
        }

        /**
         * Builds the data requests for all needed data sources.
         */
        private void requestData() {
            requestConversations();
        }

        private void requestConversations() {

            // A call made while a conversations request is in flight is dropped, not queued.
            if (!isLoading(DATA_SOURCE_REQUEST_CONVERSATIONS)) {

                Conversation.getConversations(true, new Api.ApiCallback<List<Conversation>, String>() {
                    @Override
                    public void onResolved(String error, List<Conversation> response) {
                        // Loading is cleared before loaded or failed is set.
                        // notifyDelegateRequestResolved fires on both success and failure.
                        clearLoading(DATA_SOURCE_REQUEST_CONVERSATIONS);

                        // A failure keeps the previously shown conversations, including any
                        // delivered by onCached.
                        if (error == null && response != null) {
                            setLoaded(DATA_SOURCE_REQUEST_CONVERSATIONS);
                            processConversationsResponse(response);
                            notifyDelegateDataUpdated("conversations");
                        } else {
                            setFailed(DATA_SOURCE_REQUEST_CONVERSATIONS);
                        }

                        notifyDelegateRequestResolved("conversations");
                    }

                    @Override
                    public void onCached(List<Conversation> cachedResponse) {
                        // A cached hit also starts a trainer lookup. If the fresh response then
                        // starts a second one while the first is still loading, the isLoading
                        // guard drops it.
                        if (cachedResponse != null) {
                            processConversationsResponse(cachedResponse);
                            notifyDelegateDataUpdated("conversations");
                        }
                    }

                    @Override
                    public void onBegan() {
                        // Each new attempt resets the loaded and failed flags, so only the latest
                        // outcome is reported.
                        setLoading(DATA_SOURCE_REQUEST_CONVERSATIONS);
                        clearLoaded(DATA_SOURCE_REQUEST_CONVERSATIONS);
                        clearFailed(DATA_SOURCE_REQUEST_CONVERSATIONS);
                        notifyDelegateRequestStarted("conversations");
                    }
                });
            }
        }

        /**
         * trainerIds is the raw list of peer IDs from extractTrainerIds, sent under the with_ids
         * parameter.
         */
        private void requestTrainers(List trainerIds) {

            if (!isLoading(DATA_SOURCE_REQUEST_TRAINERS)) {

                Map<String,Object> params = new HashMap<String, Object>();
                params.put("with_ids", trainerIds);

                User.getUsers(params, true, new Api.ApiCallback<List<User>, String>() {
                    @Override
                    public void onResolved(String error, List<User> response) {
                        clearLoading(DATA_SOURCE_REQUEST_TRAINERS);

                        if (error == null && response != null) {
                            // On failure the trainer map from any earlier response stays in place.
                            setLoaded(DATA_SOURCE_REQUEST_TRAINERS);
                            processTrainersResponse(response);
                            notifyDelegateDataUpdated("trainers");
                        } else {
                            setFailed(DATA_SOURCE_REQUEST_TRAINERS);
                        }

                        notifyDelegateRequestResolved("trainers");
                    }

                    @Override
                    public void onCached(List<User> cachedResponse) {
                        // A cached trainer list replaces the map just as a fresh one does.
                        processTrainersResponse(cachedResponse);
                        notifyDelegateDataUpdated("trainers");
                    }

                    @Override
                    public void onBegan() {
                        setLoading(DATA_SOURCE_REQUEST_TRAINERS);
                        clearLoaded(DATA_SOURCE_REQUEST_TRAINERS);
                        clearFailed(DATA_SOURCE_REQUEST_TRAINERS);
                        notifyDelegateRequestStarted("trainers");
                    }
                });
            }
        }

        /**
         * Processes all successful responses from request types.
         */
        private void processConversationsResponse(List<Conversation> response) {
            // An empty list starts no trainer request, and canShowData then stays false, so the
            // list shows no rows.
            this.conversations = response;
            if (this.conversations != null && this.conversations.size() > 0) {
                requestTrainers(this.extractTrainerIds(this.conversations));
            }
        }

        /**
         * Processes all successful responses from request types.
         */
        private void processTrainersResponse(List<User> response) {
            // The map is rebuilt from scratch, so any trainer missing from this response is
            // dropped. notifyDataSetChanged then redraws rows with the new trainer data.
            this.trainers = generateTrainerMap(response);
            this.notifyDataSetChanged();
        }

        /**
         * Queue the request to generate data for the view models.
         */
        @Override
        protected void generateViewModelDebounced() {
            // This does nothing in this implementation because we
            // operate on raw data sources in getCount, getItem, etc.
        }

        /**
         * Check if data is appropriately configured to show in the UI.
         */
        @Override
        public Boolean canShowData() {
            // All three conditions must hold. An empty or null conversation list means no rows,
            // whatever the trainer map holds.
            return (this.conversations != null &&
                    this.conversations.size() > 0 &&
                    this.trainers != null);
        }

        @Override
        public int getCount() {

            // Returning 0 here means getItem and getView are never asked for positions in an empty
            // or null list.
            if (!canShowData()) { return 0; }

            return this.conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return this.conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports ID 0. Rows are identified by the conversation ID carried in the
            // selection value, not by this ID.
            return 0;
        }

        /**
         * Generate the conversation view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Conversation conversation = (Conversation)this.getItem(position);

            // There is only one cell class, so any recycled view is safe to cast below.
            if (convertView == null) {
                convertView = new ConversationsConversationCellView(this.getContext(), this);
            }

            // The lookup uses the Long peer ID against keys from getUserId. It yields null when
            // trainers have not loaded or the peer was not returned.
            User trainer = this.trainers.get(conversation.getPeerId());

            Map<String,Object> data = new HashMap<String,Object>();
            data.put("conversation", conversation);
            data.put("trainer", trainer);

            ((ConversationsConversationCellView) convertView).setData(data);

            return convertView;

        }

        /**
         * Handle table row selection.
         */
        @Override
        public void selected(String action, String type, String value) {

            // value carries the conversation ID as a decimal string. new Long(value) throws
            // NumberFormatException if it is not numeric.
            if (action.equals("delete") && type.equals("conversation")) {

                Api.ApiCallback<Conversation,String> callback = new Api.ApiCallback<Conversation,String>() {

                    @Override
                    public void onResolved(String error, Conversation response) {
                        if (error == null) {
                            for (int i=0; i<conversations.size(); i++) {
                                Conversation conversation = conversations.get(i);
                                // The ID is compared as text, for example ID 42 becomes "42". Only
                                // the first match is removed before returning. If no row matches,
                                // nothing changes.
                                if (value.equals("" + conversation.getConversationId())) {
                                    conversations.remove(i);
                                    notifyDelegateDataUpdated("conversations");
                                    notifyDataSetChanged();
                                    return;
                                }
                            }
                        } else {
                            // The message is fixed text. The row stays in place when the delete
                            // fails.
                            showErrorAlert("Failed to delete conversation.");
                        }
                    }

                    @Override
                    public void onCached(Conversation cachedResponse) {
                    }

                    @Override
                    public void onBegan() {
                    }
                };

                // The row is removed only after a successful response, so the list does not change
                // while the request is pending.
                Conversation.deleteConversation(new Long(value), callback);

            } else if (action.equals("view") && type.equals("conversation")) {

                // Opens the conversation immediately, without the delay or the activity check used
                // by showConversation.
                Long conversationId = new Long(value);

                Bundle args = new Bundle();
                args.putBoolean("ShowBack", true);
                args.putLong("conversationId", conversationId);
                getMainActivity().getDrawerLayoutModule().replaceFragment(ConversationFragment.class,
                        args, true, R.id.ContentView, getString(R.string.tag_conversation));

            } else {
                // Any other action or type is passed up through the base class's selection
                // delegate.
                super.notifySelectionDelegate(action, type, value);
            }
        }

        /**
         * Generate a list of trainer user IDs from a list of conversations.
         */
        private List extractTrainerIds(List<Conversation> conversations) {

            // Adds one ID per conversation, with duplicates kept. For example, three conversations
            // with peer 7 give [7, 7, 7].
            List<Long> results = new ArrayList();

            if (conversations != null && conversations.size() >= 1) {
                for (Conversation conversation : conversations) {
                    results.add(conversation.getPeerId());
                }
            }

            return results;
        }

        /**
         * Generate a map of users from a list of trainers, such that
         * the key for each user is the user's user ID.
         */
        private Map<Long,User> generateTrainerMap(List<User> trainers) {

            Map<Long, User> results = new HashMap<Long, User>();

            for (User trainer : trainers) {
                // If a user appears twice, the later entry replaces the earlier one under the same
                // key.
                results.put(trainer.getUserId(), trainer);
            }

            return results;
        }

        /**
         * Show an error alert using the provided message as the error text.
         */
        private void showErrorAlert(String message) {
            // A reply that comes after the user has left the screen shows nothing.
            if (getActivity() == null) {
                // Without this check, getString and the dialog would need a detached fragment's
                // context.
                return;
            }

            String title = getString(R.string.alert_error);

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            // Cancelable lets back dismiss the dialog, and the OK button just cancels it. No retry
            // is offered.
            builder.setMessage(message)
                    .setCancelable(true)
                    .setTitle(title)
                    .setPositiveButton(getString(R.string.alert_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );

            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
