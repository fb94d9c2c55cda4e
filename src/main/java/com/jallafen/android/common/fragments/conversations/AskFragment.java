/*
 * Lets the user write a message with a recipient, subject and body, then starts a conversation
 * with it. The fragment holds the form state and submits it. The inner adapter fetches trainers,
 * clients and groups, turns them into recipient options, and builds the list rows from those
 * options and the fragment's saved values. Row events come back through selected, which opens a
 * selection screen for the recipient, copies typed text into the fragment fields, or applies the
 * chosen recipient. Every data response rebuilds all rows from the fragment fields, so those
 * fields must stay current or typed text and selections are lost.
 */
package com.jallafen.android.common.fragments.conversations;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.SelectFragment;
import com.jallafen.android.common.models.Client;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.Group;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.AskSelectView;
import com.jallafen.android.common.views.AskTextView;
import com.jallafen.android.common.views.LoadingDialog;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes itself to its adapter as both the data-source delegate and the selection delegate, so row
 * events and request notices arrive back in this class.
 */
public class AskFragment extends ContentFragment {
    private static final String TAG = "AskFragment";

    // region properties

    @PIView
    private ListView listView;
    /**
     * Form state copied from the adapter's row views. These fields seed the rows each time the
     * adapter rebuilds them, and they stay null until the user types or selects something.
     */
    private String recipientName;
    private String recipientValue;
    private String subject;
    private String body;
    /**
     * Shown while a conversation is being created and dismissed when that request resolves. Its
     * texts and time-out are chosen in onCreate.
     */
    private LoadingDialog mDialog;

    // endregion

    // region lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // trainers and users with an assigned trainer get the trainer texts
        if (User.currentUser().hasAssignedTrainer() || User.currentUser().getIsTrainer()) {
            mTitle = getString(R.string.menu_conversations_trainer);
            // Both branches use the long request time-out and differ only in their texts.
            mDialog = new LoadingDialog(getMainActivity()).setMessage(getString(R.string.conversations_alert_sending_trainer)).setFinalMessage(getString(R.string.conversations_alert_sent_trainer)).setTimeOut(AppRequest.LONG_TIMEOUT);
        } else {
            mTitle = getString(R.string.menu_conversations_default);
            mDialog = new LoadingDialog(getMainActivity()).setMessage(getString(R.string.conversations_alert_sending_default)).setFinalMessage(getString(R.string.conversations_alert_sent_default)).setTimeOut(AppRequest.LONG_TIMEOUT);
        }
        mLayout = R.layout.fragment_ask;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateMainUi();

        // The fragment fields are passed in, so a recreated view, such as after returning from the
        // selection screen, starts from the last known values.
        adapter = new AskDataSource(listView.getContext(), recipientName, recipientValue, subject, body, this, this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Get the shared DataLayer instance:
        DataLayer data_layer = TagManager.getInstance(getContext()).getDataLayer();
        // Send push to the data layer:
        data_layer.pushEvent("screenView", DataLayer.mapOf("screenName", "AskFragment"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // While the navigation drawer is open, no submit item is added.
        if(!getMainActivity().isDrawerOpen()) {
            MenuItem item = menu.add(Menu.NONE, R.id.submit, 0, getString(com.jallafen.android.common.R.string.submit));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // Hands the menu to PowerInflater so item clicks reach this fragment's annotated
            // handler below.
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    @PIMenuMethod
    private void onMenuItemClickSubmit(MenuItem item) {
        // These values come from the adapter. It reads the live row views, or falls back to the
        // fragment fields when a row does not exist yet. The recipient falls back to the default
        // trainer id when there is no real choice, so it is empty only when a shown recipient row
        // has no value.
        String recipientValue = ((AskDataSource)listView.getAdapter()).getRecipientValue();
        String subject = ((AskDataSource)listView.getAdapter()).getSubject();
        String body = ((AskDataSource)listView.getAdapter()).getBody();
        // Checks run in the order recipient, subject, body, and only the first missing value is
        // reported. Nothing is sent until all three are non-empty and the authentication and
        // network check passes.
        if (StringUtils.stringNullOrEmpty(recipientValue)) {
            Toast.makeText(getMainActivity(), getString(R.string.alert_no_recipient), Toast.LENGTH_LONG).show();
        } else if (StringUtils.stringNullOrEmpty(subject)) {
            Toast.makeText(getMainActivity(), getString(R.string.alert_no_subject), Toast.LENGTH_LONG).show();
        } else if (StringUtils.stringNullOrEmpty(body)) {
            Toast.makeText(getMainActivity(), getString(R.string.alert_no_body), Toast.LENGTH_LONG).show();
        } else if(canPerformActionWithAuthenticationAndNetwork()) {
            // The recipient value is either a user id or a group id with a "_g" suffix, as built
            // in generateRecipients.
            Conversation.createConversation(
                    subject,
                    body,
                    recipientValue,
                    new Api.ApiCallback<Conversation, String>() {
                        @Override
                        public void onCached(Conversation item) {
                            // do nothing
                        }

                        @Override
                        public void onBegan() {
                            mDialog.show();
                        }

                        @Override
                        public void onResolved(String itemError, final Conversation item) {
                            // Dismissed on both success and failure, before the activity check, so
                            // the dialog never stays up.
                            mDialog.dismiss();

                            // The callback can arrive after the fragment has left its activity. In
                            // that case the result is dropped without navigation or an error
                            // dialog.
                            if(getMainActivity() != null) {
                                if(itemError == null) {
                                    // A null error means success, and the form is left through
                                    // back navigation.
                                    getMainActivity().onBackPressed();
                                } else {
                                    // An empty error string is replaced so the error dialog never
                                    // shows a blank message.
                                    if(itemError.length() < 1) {
                                        itemError = "Unknown error";
                                    }

                                    getMainActivity().getDialogModule().makeDialog(itemError, AskFragment.this.getString(R.string.alert_generic_error_title), null);
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * handles selection delegate events from the list views and the select screen
     */
    @Override
    public void selected(String event, String category, String label) {
        // event = "pressed", category = "button", label = "recipient"
        if (event.equals("pressed") &&
                category.equals("button") &&
                label.equals("recipient")
                ) {
            // show select screen
            AskDataSource adapter = (AskDataSource) listView.getAdapter();
            // Opens SelectFragment with the current options and selection. This fragment becomes
            // its selection delegate, so the choice returns through the "selected"/"option" branch
            // below.
            if (adapter != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("ShowBack", true);
                bundle.putSerializable("options", adapter.getRecipients());
                bundle.putString("selection", adapter.getRecipientValue());
                SelectFragment fragment = new SelectFragment();
                fragment.setSelectionDelegate(this);
                fragment.setArguments(bundle);
                // The selection screen replaces the content area under the select tag.
                getMainActivity().getDrawerLayoutModule().replaceFragment(fragment,
                        true, R.id.ContentView, getString(R.string.tag_select), false);
            }
        } else if (event.equals("changed") &&
                category.equals("text")
                ) {
            // Any text change copies all four values into the fragment fields, so a later rebuild
            // of the rows keeps what was typed.
            extractInstanceState();
        } else if (event.equals("selected") &&
                category.equals("option")
                ) {
            // from selection delegate
            // must manually pop backstack
            getFragmentManager().popBackStack();
            ((AskDataSource)adapter).setRecipientId(label);
            // update instance state for restore
            this.recipientName = ((AskDataSource)adapter).getRecipientName();
            // The label is stored along with the value because generateViewModelDebounced rebuilds
            // the recipient row from both fields.
            this.recipientValue = ((AskDataSource)adapter).getRecipientValue();

        } else {
            // Every other event is left to the base fragment.
            super.selected(event, category, label);
        }

    }


    /**
     * Snapshots the recipient, subject and body from the adapter into the fragment fields. It does
     * nothing if no adapter is set yet.
     */
    private void extractInstanceState() {
        // extract values from views, before onSaveInstanceState (may not fire)
        AskDataSource adapter = (AskDataSource) listView.getAdapter();
        if (adapter != null) {
            this.recipientName = adapter.getRecipientName();
            this.recipientValue = adapter.getRecipientValue();
            this.subject = adapter.getSubject();
            this.body = adapter.getBody();
        }
    }

    // endregion

    // region Inner Classes


    private class AskDataSource extends ScreenDataSourceAdapter {

        // maintain a list of all the views in adapter
        protected List<View> views;
        /**
         * These lists start empty rather than null, so canShowData passes and the subject and body
         * rows appear before any response arrives.
         */
        private List<User> trainers = new ArrayList<>();
        private List<Client> clients = new ArrayList<>();
        private List<Group> groups = new ArrayList<>();
        // track request unique ids in bitflags
        private static final int DATA_SOURCE_REQUEST_TRAINERS = 1;
        /**
         * The request ids are 1, 2 and 4, each a distinct bit, so the loading, loaded and failed
         * marks of one request never collide with another's.
         */
        private static final int DATA_SOURCE_REQUEST_CLIENTS = 1 << 1;
        private static final int DATA_SOURCE_REQUEST_GROUPS = 1 << 2;

        // store view references
        protected AskSelectView recipientView;
        /**
         * These views are recreated on every rebuild, so a reference taken before a response
         * arrives can point at a discarded view.
         */
        protected AskTextView subjectView;
        protected AskTextView bodyView;
        // data properties
        private ArrayList<HashMap> recipients = new ArrayList<>();


        /**
         * Each option is a map with "label", "value" and "prompt" keys. The list is handed to
         * SelectFragment as its options.
         */
        public ArrayList<HashMap> getRecipients() {
            return recipients;
        }

        public String getRecipientName() {
            // When the recipient row is hidden, the name is the default trainer id as text, the
            // same as the value, not a display name. For example, a default id of 12 gives "12"
            // for both.
            return !hasNonDefaultRecipient() ? "" + getInteger(R.integer.default_trainer_id) :
                    recipientView.getLabel();
        }

        public String getRecipientValue() {
            // With more than one option, or a single option other than the default trainer, the
            // value is read from the recipient view.
            return !hasNonDefaultRecipient() ? "" + getInteger(R.integer.default_trainer_id) :
                    recipientView.getValue();
        }

        public String getSubject() {
            // Before the first rebuild the subject view is null, so the fragment's saved subject
            // is returned instead; getBody works the same way.
            return subjectView == null ? AskFragment.this.subject : subjectView.getValue();
        }
        public String getBody() {
            return bodyView == null ? AskFragment.this.body : bodyView.getValue();
        }

        /**
         * Matches options on "value". If no option matches, the row keeps its current data, and if
         * several match, the last one wins.
         */
        public void setRecipientId(String id) {
            // find selected id in recipients list, and update view data
            for (Map recipient : recipients) {
                if (recipient.get("value").equals(id)) {
                    recipientView.setData(recipient);
                }
            }
        }

        public AskDataSource(Context context,
                             String recipientName, String recipientValue,
                             String subject,
                             String body,
                             ScreenDataSourceDelegate dataSourceDelegate,
                             SelectionDelegate selectionDelegate
        ) {
            super(context, dataSourceDelegate, selectionDelegate);

            // Empty until the first rebuild, so getCount returns 0 until then.
            views = new ArrayList<>();
            // request data after a 10ms delay
            Handler handler = new Handler();
            Runnable preload = new Runnable() {
                public void run() {
                    requestData();
                }
            };
            // The Handler is bound to the looper of the thread that builds the adapter, here the
            // main thread from onViewCreated. requestData therefore runs on that thread 10 ms
            // later, after the constructor has returned and the fragment has set the adapter on
            // the list.
            handler.postDelayed(preload, 10);
        }

        /**
         * Fires all three requests without waiting. Responses can arrive in any order, and each
         * one rebuilds the recipients from whatever lists are held at that moment.
         */
        private void requestData()
        {
            // 1) request trainers
            List trainerIds = User.currentUser().getTrainerIds();
            requestTrainers(trainerIds);
            // 2) request clients
            this.requestClients();
            // 3) request groups
            this.requestGroups();

        }

        private void requestTrainers(final List trainerIds) {
            // A new request is skipped while one of the same kind is still marked loading, so
            // repeated calls don't stack up.
            if (!isLoading(DATA_SOURCE_REQUEST_TRAINERS)) {
                // set up request args
                Map<String, Object> requestArguments = new HashMap<String, Object>();
                // Limits the user query to the current user's trainer ids.
                requestArguments.put("with_ids", trainerIds);
                // make request
                User.getUsers(requestArguments, true, new Api.ApiCallback<List<User>, String>() {
                    @Override
                    public void onCached(List<User> itemCache) {
                        // Cached data is shown right away without touching the loading, loaded or
                        // failed marks. The network result replaces it later.
                        if (itemCache != null) {
                            processTrainersResponse(itemCache);
                            notifyDelegateDataUpdated("trainers");
                        }
                    }

                    @Override
                    public void onBegan() {
                        // The marks are reset before the delegate is told, so the delegate sees a
                        // clean loading state.
                        setLoading(DATA_SOURCE_REQUEST_TRAINERS);
                        clearLoaded(DATA_SOURCE_REQUEST_TRAINERS);
                        clearFailed(DATA_SOURCE_REQUEST_TRAINERS);
                        // notify delegate (after clear loading and error)
                        notifyDelegateRequestStarted("trainers");
                    }

                    @Override
                    public void onResolved(String error, List<User> items) {
                        clearLoading(DATA_SOURCE_REQUEST_TRAINERS);
                        // set loaded/failed, process response, then notify delegate
                        if (error == null && items != null) {
                            setLoaded(DATA_SOURCE_REQUEST_TRAINERS);
                            processTrainersResponse(items);
                            notifyDelegateDataUpdated("trainers");
                        } else {
                            setFailed(DATA_SOURCE_REQUEST_TRAINERS);
                        }
                        // Resolved is reported on both success and failure, after the marks are
                        // final.
                        notifyDelegateRequestResolved("trainers");
                    }
                });
            }
        }

        private void requestClients() {
            // Follows the same mark and notify sequence as the trainers request, keyed to the
            // clients bit, and asks for all clients.
            if (!isLoading(DATA_SOURCE_REQUEST_CLIENTS))
            {
                // set up request args
                Map<String, Object> requestArguments = new HashMap<String, Object>();
                // fetch all clients
                requestArguments.put("fetch_all", "true");
                // make request
                Client.getClients(requestArguments, true, new Api.ApiCallback<List<Client>, String>() {
                    @Override
                    public void onCached(List<Client> itemCache) {
                        if(itemCache !=null) {
                            processClientsResponse(itemCache);
                            notifyDelegateDataUpdated("clients");
                        }
                    }

                    @Override
                    public void onBegan() {
                        setLoading(DATA_SOURCE_REQUEST_CLIENTS);
                        clearLoaded(DATA_SOURCE_REQUEST_CLIENTS);
                        clearFailed(DATA_SOURCE_REQUEST_CLIENTS);
                        // notify delegate (after clear loading and error)
                        notifyDelegateRequestStarted("clients");
                    }

                    @Override
                    public void onResolved(String error, List<Client> items) {
                        clearLoading(DATA_SOURCE_REQUEST_CLIENTS);
                        // set loaded/failed, process response, then notify delegate
                        if (error == null && items != null) {
                            setLoaded(DATA_SOURCE_REQUEST_CLIENTS);
                            processClientsResponse(items);
                            notifyDelegateDataUpdated("clients");
                        } else {
                            setFailed(DATA_SOURCE_REQUEST_CLIENTS);
                        }
                        notifyDelegateRequestResolved("clients");
                    }
                });
            }
        }

        private void requestGroups() {
            if (!isLoading(DATA_SOURCE_REQUEST_GROUPS))
            {
                // set up request args
                Map<String, Object> requestArguments = new HashMap<String, Object>();
                // fetch all groups
                requestArguments.put("fetch_all", "true");
                // Groups also ask for a reload; otherwise the sequence matches the other two
                // requests.
                requestArguments.put("reload", "true");
                // make request
                Group.getGroups(requestArguments, true, false, new Api.ApiCallback<List<Group>, String>() {
                    @Override
                    public void onCached(List<Group> itemCache) {
                        if(itemCache !=null) {
                            processGroupsResponse(itemCache);
                            notifyDelegateDataUpdated("groups");
                        }
                    }

                    @Override
                    public void onBegan() {
                        setLoading(DATA_SOURCE_REQUEST_GROUPS);
                        clearLoaded(DATA_SOURCE_REQUEST_GROUPS);
                        clearFailed(DATA_SOURCE_REQUEST_GROUPS);
                        // notify delegate (after clear loading and error)
                        notifyDelegateRequestStarted("groups");
                    }

                    @Override
                    public void onResolved(String error, List<Group> items) {
                        clearLoading(DATA_SOURCE_REQUEST_GROUPS);
                        // set loaded/failed, process response, then notify delegate
                        if (error == null && items != null) {
                            setLoaded(DATA_SOURCE_REQUEST_GROUPS);
                            processGroupsResponse(items);
                            notifyDelegateDataUpdated("groups");
                        } else {
                            setFailed(DATA_SOURCE_REQUEST_GROUPS);
                        }
                        notifyDelegateRequestResolved("groups");
                    }
                });
            }
        }

        /**
         * Each process method swaps in one list, then rebuilds both the recipients and the rows.
         * Any single arrival therefore regenerates everything from all three lists.
         */
        private void processTrainersResponse(List<User> user) {
            this.trainers = user;
            this.generateRecipients();
            generateViewModel();
        }

        private void processClientsResponse(List<Client> clients) {
            this.clients = clients;
            this.generateRecipients();
            generateViewModel();
        }

        private void processGroupsResponse(List<Group> groups) {
            this.groups = groups;
            this.generateRecipients();
            generateViewModel();
        }

        /**
         * The options are rebuilt from scratch on each call. A trainer gets clients first and then
         * groups; anyone else gets trainers only. For example, a group with id 7 named Runners
         * becomes label "Runners (All Members)" and value "7_g".
         */
        private void generateRecipients() {
            if (this.canShowData()) {
                this.recipients = new ArrayList<>();
                if (User.currentUser().getIsTrainer()) {
                    // build from clients + groups
                    for (Client client : clients) {
                        // Only clients with a positive user id become options; a client with user
                        // id 0 is skipped.
                        if (client.getUserId() > 0) {
                            HashMap<String, String> selectOption = new HashMap<>();
                            selectOption.put("label", client.getDisplayName());
                            selectOption.put("value", "" + client.getUserId());
                            selectOption.put("prompt", "Select recipient");
                            this.recipients.add(selectOption);
                        }
                    }
                    for (Group group : groups) {
                        HashMap<String, String> selectOption = new HashMap<>();
                        selectOption.put("label", group.getName() + " (All Members)");
                        selectOption.put("value", group.getGroupId() + "_g");
                        selectOption.put("prompt", "Select recipient");
                        this.recipients.add(selectOption);
                    }
                } else {
                    // build from trainers
                    for (User trainer : trainers) {
                        HashMap<String, String> selectOption = new HashMap<>();
                        selectOption.put("label", trainer.getDisplayName());
                        selectOption.put("value", "" + trainer.getUserId());
                        selectOption.put("prompt", "Select recipient");
                        this.recipients.add(selectOption);
                    }
                }
            }
        }

        @Override
        protected void generateViewModelDebounced() {
            // Does nothing while any source list is null.
            if (!this.canShowData()) return;

            // 1) recipient view
            // use incoming args, or the only option in list (will auto-populate AskSelectView)
            Map selectedOption = new HashMap();
            // incoming
            selectedOption.put("label", AskFragment.this.recipientName);
            // Starts from the fragment's saved recipient. When exactly one option exists, the next
            // step replaces this map with that option, which carries no hint, so the row is
            // preselected with it.
            selectedOption.put("value", AskFragment.this.recipientValue);
            selectedOption.put("hint", getString(R.string.conversation_select_recipient));
            // fallback: use the only option in list
            selectedOption = recipients != null && recipients.size() == 1 ? recipients.get(0) : selectedOption;
            // The old views are discarded wholesale, which is why typed text must already be in
            // the fragment fields.
            views = new ArrayList<>();
            // only show if user has options to select!
            if (hasNonDefaultRecipient()) {
                // The recipient row exists only when there is a real choice. Otherwise the list
                // shows two rows, subject and body, instead of three.
                recipientView = new AskSelectView(getContext(), this.getSelectionDelegate());
                recipientView.setData(selectedOption);
                // add to views collection
                views.add(recipientView);
            }
            // 2) other views
            subjectView = new AskTextView(getContext(), this.getSelectionDelegate());
            bodyView = new AskTextView(getContext(), this.getSelectionDelegate());
            views.add(subjectView);
            views.add(bodyView);

            // 1) configure subjectView
            Map subjectConfig = new HashMap();
            // The subject is seeded from the fragment field and set to 2 lines.
            subjectConfig.put("value", AskFragment.this.subject);
            subjectConfig.put("hint", getString(R.string.conversation_subject_hint));
            subjectConfig.put("lines", 2);
            subjectView.setData(subjectConfig);

            // 2) configure bodyView
            Map bodyConfig = new HashMap();
            bodyConfig.put("value", AskFragment.this.body);
            // The body hint uses the same trainer test that onCreate uses for the title.
            if (!User.currentUser().hasAssignedTrainer() && !User.currentUser().getIsTrainer())
                bodyConfig.put("hint", getString(R.string.conversation_body_hint_default));
            else
                bodyConfig.put("hint", getString(R.string.conversation_body_hint_trainer));
            // Setting lines, minLines and maxLines all to 4 fixes the body's height at four lines.
            bodyConfig.put("lines", 4);
            bodyConfig.put("minLines", 4);
            bodyConfig.put("maxLines", 4);
            bodyView.setData(bodyConfig);

            // Tells the ListView to query getCount and getView again for the new rows.
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // True unless one of the lists is null. Responses are only stored after a null check,
            // so a failed request keeps the previous list.
            return trainers != null && clients != null && groups != null;
        }

        @Override
        public int getCount() {
            // Yields 0, 2 or 3 rows depending on canShowData and on whether the recipient row
            // exists.
            if (!this.canShowData()) return 0;
            return views.size();
        }

        @Override
        public Object getItem(int position) {
            // The rows are the prebuilt views themselves, so no data object or id is exposed per
            // position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored because each row is a distinct, stateful view held in views.
            // A position past the end returns null.
            if (position >= views.size()) return null;
            return views.get(position);
        }

        /**
         * Examples with a default trainer id of 12: no options gives false; two or more options
         * give true; a single option "12" gives false, so the row is hidden and submit sends "12";
         * a single option "30" gives true.
         */
        private Boolean hasNonDefaultRecipient() {
            if (recipients.size() < 1) return false;
            if (recipients.size() > 1) return true;
            // check if single recipient matched default trainer, then don't show
            if (recipients.size() > 0)  {
                String singleRecipientValue = (String)recipients.get(0).get("value");
                String defaultRecipientValue = "" + getInteger(R.integer.default_trainer_id);
                if (!singleRecipientValue.equals(defaultRecipientValue)) return true;
            }
            return false;
        }

        private int getInteger(int id) {
            // Reads the integer resource through the application instance's resources rather than
            // through the fragment.
            return Application.getInstance().getResources().getInteger(id);
        }
    }
    // endregion

}
