/*
 * Lets the user regroup a workout's exercises into blocks and then hands the edited workout back.
 * The fragment edits the clone() of its workoutForm argument. The inner data source loads every
 * exercise that form references, turns each block into a list section of exercise rows, and
 * reports taps, checkbox toggles and drag drops back through selected(). Checking rows and
 * pressing create moves them into a new block, while selecting a block and pressing edit opens
 * LogWorkoutBlockEditFragment, whose result returns through blockDidChange. Done sends the form to
 * the fragment tagged tag_log_workout.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.log.LogWorkoutEditExerciseCellView;
import com.jallafen.android.common.views.log.LogWorkoutEditNameCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.mobeta.android.dslv.DragSortItemView;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class LogWorkoutEditFragment extends ContentFragment implements LogWorkoutBlockEditFragment.EditBlockDelegate {
	/**
	 * Implemented by the fragment found under the tag_log_workout tag; it receives the edited form
	 * when Done is pressed.
	 */
	public interface EditWorkoutDelegate {
		void workoutDidChange(UserWorkoutFormObject workoutForm);
	}

	private static final String TAG = "LogWorkoutEditFragment";

	@PIView private DragSortListView listView;
	@PIView private LogWorkoutEditNameCellView nameCellView;
	@PIView private ImageButton createButtonView;
	@PIView private ImageButton editButtonView;

	@PIArg private UserWorkoutFormObject workoutForm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that the @PIArg fields, workoutForm included, are filled
        // from the arguments during it.
        setLoadArgs(true);
		super.onCreate(savedInstanceState);

		// Locked here and unlocked in onDestroy, so the drawer cannot be opened for as long as
		// this fragment exists.
		getMainActivity().getDrawerLayoutModule().setLocked(true);

		mLayout = R.layout.fragment_log_workout_edit_workout;
		mTitle = getString(R.string.edit_workout);

		// All later edits go to the result of clone(), and the caller only sees them when
		// workoutDidChange is called from the Done handler.
		workoutForm = workoutForm.clone();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText("No exercises found");

		// The name cell sits in the list header, above all block sections, and is added before any
		// adapter is set on the list.
		nameCellView = new LogWorkoutEditNameCellView(getContext(), this);
		nameCellView.setName(workoutForm.getName());
		listView.addHeaderView(nameCellView);

		// When the view is rebuilt while an adapter already holds loaded data, for example on
		// coming back from the block editor, that adapter is reused instead of reloading the
		// exercises.
		if (adapter != null && adapter.canShowData()) {
			listView.setAdapter(adapter);
			updateMainUi();
		} else {
			initDataSource();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		showBackCaret();

		// Sends a Tag Manager screenView event on every resume.
		DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
		dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "LogWorkoutEditFragment"));
	}

	@Override
	public void onDestroy() {
		getMainActivity().getDrawerLayoutModule().setLocked(false);
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The Done action is only added while the drawer is closed.
		if (!getMainActivity().isDrawerOpen()) {
			menu.add(0, R.id.done, 0, getString(R.string.done))
					.setIcon(R.drawable.ic_white_check)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
		}
	}

	/******************
	 * PowerInflater
	 ******************/

	@PIMethod
	private void setupListView(DragSortListView listView) {
		// The controller is both the float-view manager and the touch listener, so a drag only
		// starts from the dragButtonView handle inside each cell.
		DragSortController controller = new DragSortController(listView);
		controller.setDragHandleId(R.id.dragButtonView);
		listView.setFloatViewManager(controller);
		listView.setOnTouchListener(controller);
	}

	@PIMethod
	private void setupCreateButtonView(ImageButton createButtonView) {
		// SRC_ATOP tints every opaque pixel of the icon white and keeps its alpha.
		createButtonView.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
	}

	@PIMethod
	private void onMenuItemClickDone(MenuItem done) {
		// The name is only read from the header cell here, so typing it changes nothing until
		// Done.
		workoutForm.setName(nameCellView.getName());

		try {
			// A fragment under that tag that does not implement EditWorkoutDelegate makes the cast
			// fail; the error is logged and the edit is not delivered.
			EditWorkoutDelegate callback = (EditWorkoutDelegate) getFragmentManager().findFragmentByTag(getString(R.string.tag_log_workout));
			callback.workoutDidChange(workoutForm);
		} catch (ClassCastException e) {
			Log.e(TAG, e.getMessage() + "");
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	@PIMethod
	private void onClickEditButtonView() {
		// The edit button is enabled only while selectedBlockIndex is 0 or more (see
		// updateToolbarStateUi), so this get() receives a valid block index.
		Integer selectedBlockIndex = getAdapter().selectedBlockIndex;
		UserWorkoutBlockForm blockForm = getAdapter().workoutForm.getBlocks().get(selectedBlockIndex);
		Bundle bundle = new Bundle();
		bundle.putSerializable("blockIndex", selectedBlockIndex);
		bundle.putSerializable("blockForm", blockForm);
		// LogWorkoutBlockEditFragment gets the index and the block, and the edited block comes
		// back with that same index through blockDidChange.
		replaceFragment(LogWorkoutBlockEditFragment.class, bundle, true, getString(R.string.tag_log_workout_block_edit));
	}

	@PIMethod
	private void onClickCreateButtonView() {
		// The selection is copied into a list because createBlock sorts its argument and then
		// walks it by position.
		List<String> rowSelection = new ArrayList<>(getAdapter().rowSelection);
		getAdapter().createBlock(rowSelection);
	}

	/******************
	 * Data Sources
	 ******************/

	@Override
	protected void updateMainUi() {
		super.updateMainUi();

		if (adapter != null && adapter.canShowData()) {
			updateToolbarStateUi();
		}
	}

	/**
	 * A selected block and checked rows do not occur together, because setSelectedBlockIndex
	 * clears the checks and a toggle clears the block. So exactly one of three button states
	 * applies. For example, with selectedBlockIndex -1 and two checked rows, only create is
	 * enabled.
	 */
	protected void updateToolbarStateUi() {
		Integer selectedBlockIndex = getAdapter().selectedBlockIndex;
		if (selectedBlockIndex != null && selectedBlockIndex >= 0) {
			setButtonEnabled(true, editButtonView);
			setButtonEnabled(false, createButtonView);
		} else if (getAdapter().rowSelection.size() > 0) {
			setButtonEnabled(false, editButtonView);
			setButtonEnabled(true, createButtonView);
		} else {
			setButtonEnabled(false, editButtonView);
			setButtonEnabled(false, createButtonView);
		}
	}

	@Override
	public void selected(String action, String type, String value) {
		// Receives the data source's notifications. "move"/"exercise" carries "from:to" built in
		// drop(), so "4:1" moves the row at flat position 4 to position 1.
		if (action.equals("changed") && type.equals("selection")) {
			updateToolbarStateUi();
		} else if (action.equals("move") && type.equals("exercise")) {
			String[] tokens = value.split(":");
			Integer fromIndex = Integer.parseInt(tokens[0]);
			Integer toIndex = Integer.parseInt(tokens[1]);
			getAdapter().moveExercise(fromIndex, toIndex);
		} else {
			super.selected(action, type, value);
		}
	}

	@Override
	public void blockDidChange(Integer index, UserWorkoutBlockForm blockForm) {
		// Replaces the block, returns from the block editor, redraws, and then stores the whole
		// form in the in-progress cache.
		getAdapter().replaceBlock(index, blockForm);
		getMainActivity().onBackPressed();
		updateMainUi();

		saveUserWorkoutForm(getAdapter().workoutForm);
	}

	/******************
	 * Data Sources
	 ******************/

	protected void initDataSource() {
		// The fragment is passed as both the data-source delegate and the selection delegate, so
		// the adapter's events reach selected() above.
		adapter = new LogWorkoutEditWorkoutDataSource(listView.getContext(), this, this, workoutForm);
		listView.setAdapter(adapter);
	}

	private LogWorkoutEditWorkoutDataSource getAdapter() {
		return (LogWorkoutEditWorkoutDataSource) adapter;
	}

	public void saveUserWorkoutForm(UserWorkoutFormObject workoutForm) {
		InProgressWorkoutFormCache.getSharedInstance().setData(workoutForm);
	}

	private void setButtonEnabled(Boolean enabled, ImageButton button) {
		button.setEnabled(enabled);
		if (enabled) {
			button.setAlpha(1f);
		} else {
			// Disabled buttons are drawn at half opacity.
			button.setAlpha(0.5f);
		}
	}

	/**
	 * Owns the list's view model: sections hold a "rows" list, one per block, and each row map
	 * describes one exercise of that block. The same workoutForm object is changed in place by
	 * moveExercise, createBlock and replaceBlock.
	 */
	private class LogWorkoutEditWorkoutDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate, DragSortListView.DropListener {
		private static final int DATA_SOURCE_REQUEST_EXERCISES = 1;

		private UserWorkoutFormObject workoutForm;
		/**
		 * Exercises keyed by exercise id. It is replaced as a whole when the request completes, so
		 * a row can get a null exercise before loading finishes.
		 */
		private Map<Long, Exercise> exercises;
		/**
		 * Entries are "section:row" strings, such as "1:0" for the first exercise of the second
		 * block.
		 */
		private Set<String> rowSelection = new HashSet<>();
		/**
		 * -1 means no block is selected.
		 */
		private Integer selectedBlockIndex = -1;

		public LogWorkoutEditWorkoutDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, UserWorkoutFormObject workoutForm) {
			super(context, dataSourceDelegate, selectionDelegate);

			this.workoutForm = workoutForm;
			exercises = new HashMap<>();

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					requestExercises();
				}
			};
			// The post runs only after the current message ends, which is after initDataSource has
			// set this adapter on the list.
			new Handler().postDelayed(runnable, 10);
		}

		public Map<Long, Exercise> getExercises() {
			return exercises;
		}

		// Request Methods

		private void requestExercises() {
			// Immediately return if there is a currently active request for load dataSourceExercises
			if (isLoading(DATA_SOURCE_REQUEST_EXERCISES)) {
				return;
			}

			// One cache-first request per exercise id. The results come back in the order of the
			// promises.
			List<Promise> promises = new ArrayList<>();
			for (Long exerciseId : workoutForm.allExerciseIds()) {
				Promise promise = Exercise.show(exerciseId, null, Api.HTTPCachePolicy.PriorityCache);
				promises.add(promise);
			}

			// The loading flag makes canShowData false, so view-model rebuilds are skipped until
			// the always callback clears it.
			setLoading(DATA_SOURCE_REQUEST_EXERCISES);
			clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
			clearFailed(DATA_SOURCE_REQUEST_EXERCISES);

			notifyDelegateRequestStarted("exercises");

			DeferredManager dm = new DefaultDeferredManager();
			dm.when(promises.toArray(new Promise[promises.size()]))
					.done(new DoneCallback<MultipleResults>() {
						@Override
						public void onDone(MultipleResults results) {
							List<Exercise> items = new ArrayList<>();
							for (OneResult result : results) {
								// Each result is an Api.ApiResponse wrapping an Exercise; a result
								// of another type would fail the cast here.
								Api.ApiResponse response = (Api.ApiResponse) result.getResult();
								Exercise exercise = (Exercise) response.getResult();
								items.add(exercise);
							}

							clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
							setLoaded(DATA_SOURCE_REQUEST_EXERCISES);
							processExercisesResponse(items);
							notifyDelegateDataUpdated("exercises");
						}
					})
					.fail(new FailCallback() {
						@Override
						public void onFail(Object rejection) {
							// On failure only the failed flag is set. The always callback below
							// still clears loading and notifies the delegate.
							setFailed(DATA_SOURCE_REQUEST_EXERCISES);
						}
					})
					.always(new AlwaysCallback() {
						@Override
						public void onAlways(Promise.State state, Object result, Object rejection) {
							clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
							notifyDelegateRequestResolved("exercises");
						}
					});
		}

		private void processExercisesResponse(List<Exercise> exercises) {
			// A new map replaces the old one, so exercises no longer in the form are dropped; a
			// null list leaves it empty.
			this.exercises = new HashMap<>();
			if (exercises != null) {
				for (Exercise exercise : exercises) {
					this.exercises.put(exercise.getExerciseId(), exercise);
				}
			}

			generateViewModel();
		}

		@Override
		protected void generateViewModelDebounced() {
			if (canShowData()) {
				// Section i and row j mirror block i and exercise j of the form. This index
				// pairing is what moveExercise, createBlock and the "i:j" strings rely on.
				sections = new ArrayList<>();

				for (int i = 0; i < workoutForm.getBlocks().size(); i++) {
					final UserWorkoutBlockForm blockForm = workoutForm.getBlocks().get(i);
					final List<Map<String, Object>> rows = new ArrayList<>();

					sections.add(new HashMap<String, Object>() {{
						put("rows", rows);
					}});

					for (int j = 0; j < blockForm.getExercises().size(); j++) {
						final Integer blockIndex = i;
						final UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(j);
						final Exercise exercise = exercises.get(exerciseForm.getExerciseId());
						// itemId is the toggle value. selected() reads a third ":true" or ":false"
						// token, which must arrive appended to it.
						final String itemId = i + ":" + j;

						rows.add(new HashMap<String, Object>() {{
							put("type", LogWorkoutEditExerciseCellView.class);
							// Every row carries the current selectedBlockIndex, which
							// setSelectedBlockIndex later rewrites in place.
							put("selectedBlockIndex", selectedBlockIndex);
							put("blockIndex", blockIndex);
							put("blockForm", blockForm);
							put("exerciseForm", exerciseForm);
							put("exercise", exercise);
							put("workoutHasSpecialBlocks", workoutForm.getHasSpecialBlocks());
							put("tap", new HashMap<String, Object>() {{
								put("action", "selected");
								put("type", "block");
								put("value", "" + blockIndex);
							}});
							put("toggle", new HashMap<String, Object>() {{
								put("action", "toggled");
								put("type", "radio");
								put("value", itemId);
							}});
						}});
					}
				}

				notifyDataSetChanged();
			}
		}

		@Override
		public Boolean canShowData() {
			return workoutForm != null && !isLoading();
		}

		@Override
		public void selected(String action, String type, String value) {
			if (action.equals("selected") && type.equals("block")) {
				Integer newSelectedBlockIndex = Integer.valueOf(value);
				// Tapping the block that is already selected clears the selection to -1; tapping
				// any other block selects it.
				if (selectedBlockIndex.intValue() == newSelectedBlockIndex.intValue()) {
					setSelectedBlockIndex(-1);
				} else {
					setSelectedBlockIndex(newSelectedBlockIndex);
				}
			} else if (action.equals("toggled") && type.equals("radio")) {
				// For "2:1:true", "2:1" is added to rowSelection; with ":false" it is removed.
				String[] tokens = value.split(":");
				Integer section = Integer.parseInt(tokens[0]);
				Integer row = Integer.parseInt(tokens[1]);
				String indexPath = section + ":" + row;
				Boolean selected = tokens[2].equals("true") ? true : false;

				if (selected) {
					rowSelection.add(indexPath);
				} else {
					rowSelection.remove(indexPath);
				}
				// Checking or unchecking a row always clears the block selection.
				setSelectedBlockIndex(-1);
				super.notifySelectionDelegate("changed", "selection", "exercise");
			} else {
				super.notifySelectionDelegate(action, type, value);
			}
		}

		@Override
		public void drop(int from, int to) {
			// Forwarded to the fragment, which calls moveExercise with these positions.
			notifySelectionDelegate("move", "exercise", from + ":" + to);
		}

		/**
		 * Flat position = row counts of all earlier sections + row. With sections of 3 and 2 rows,
		 * (2, 1) gives 3 + 2 + 1 = 6.
		 */
		private int getAdapterPosition(int section, int row) {
			int position = 0;
			for (int i = 0; i < sections.size() && i < section; i++) {
				List<Map> rows = (List<Map>) sections.get(i).get("rows");
				position += rows.size();
			}
			return position + row;
		}

		public void moveExercise(Integer fromIndex, Integer toIndex) {
			if (fromIndex == toIndex) {
				return;
			}

			// getSectionIndex and getRowIndex map a flat position to a section and a row.
			Integer srcSectionIndex = getSectionIndex(fromIndex);
			Integer srcRowIndex = getRowIndex(fromIndex);
			Map srcSection = sections.get(srcSectionIndex);
			Map row = (Map) ((List) srcSection.get("rows")).get(srcRowIndex);

			UserWorkoutBlockForm srcBlockForm = workoutForm.getBlocks().get(srcSectionIndex);
			UserWorkoutBlockExerciseForm exerciseForm = srcBlockForm.getExercises().get(srcRowIndex);
			// The (int) cast selects List.remove(int index); an Integer argument would call
			// remove(Object) instead.
			srcBlockForm.getExercises().remove((int) srcRowIndex);
			((List) srcSection.get("rows")).remove((int) srcRowIndex);

			// delete the source block if empty
			if (srcBlockForm.getExercises().size() < 1) {
				workoutForm.getBlocks().remove((int) srcSectionIndex);
				sections.remove((int) srcSectionIndex);
			}

			// The destination is resolved only after the removal, so toIndex counts positions in
			// the list without the moved row.
			Integer dstSectionIndex = getSectionIndex(toIndex);
			Integer dstRowIndex = getRowIndex(toIndex);
			UserWorkoutBlockForm dstBlockForm = workoutForm.getBlocks().get(dstSectionIndex);
			Map dstSection = sections.get(dstSectionIndex);

			dstBlockForm.getExercises().add(dstRowIndex, exerciseForm);
			((List) dstSection.get("rows")).add(dstRowIndex, row);

			// The rebuild recreates every row map, so the moved row gets a blockIndex and itemId
			// that match its new place.
			generateViewModelDebounced();
		}

		public void setSelectedBlockIndex(Integer selectedBlockIndex) {
			this.selectedBlockIndex = selectedBlockIndex;

			// Selecting a block unchecks every row and empties rowSelection. Setting -1 leaves the
			// checks alone.
			if (selectedBlockIndex >= 0) {
				for (int i = 0; i < sections.size(); i++) {
					List<Map> rows = (List<Map>) sections.get(i).get("rows");
					for (int j = 0; j < rows.size(); j++) {
						Map<String, Object> rowItem = rows.get(j);
						rowItem.put("selected", false);
					}
				}

				rowSelection = new HashSet<>();
			}

			// update the 'selectedBlockIndex' properties for all rows; avoid regenerating the view model
			for (int i = 0; i < sections.size(); i++) {
				List<Map> rows = (List<Map>) sections.get(i).get("rows");
				for (int j = 0; j < rows.size(); j++) {
					Map<String, Object> rowItem = rows.get(j);
					rowItem.put("selectedBlockIndex", selectedBlockIndex);
				}
			}

			// update visible cells
			int firstVisibleRow = listView.getFirstVisiblePosition();
			int lastVisibleRow = listView.getLastVisiblePosition();
			for (int i = firstVisibleRow; i <= lastVisibleRow; i++) {
				// getChildAt takes an offset from the first visible child. Only DragSortItemView
				// children wrap exercise cells, so the header is skipped.
				View view = listView.getChildAt(i - firstVisibleRow);
				if (view instanceof DragSortItemView) {
					ItemView cellView = (ItemView) ((ViewGroup) view).getChildAt(0);
					// setData is called again with the cell's own data map, which now holds the
					// new selectedBlockIndex, so the visible cell redraws.
					cellView.setData(cellView.getData());
				}
			}

			super.notifySelectionDelegate("changed", "selection", "block");
		}

		private void createBlock(List<String> indexPaths) {
			// Sorts by section and then by row, so "0:2" comes before "1:0" and "1:0" comes before
			// "1:3".
			Collections.sort(indexPaths, new Comparator<String>() {
				public int compare(String a, String b) {
					String[] aTokens = a.split(":");
					String[] bTokens = b.split(":");
					Integer aSection = Integer.parseInt(aTokens[0]);
					Integer aRow = Integer.parseInt(aTokens[1]);
					Integer bSection = Integer.parseInt(bTokens[0]);
					Integer bRow = Integer.parseInt(bTokens[1]);
					return aSection != bSection ? aSection.compareTo(bSection) : aRow.compareTo(bRow);
				}
			});

			// create the replacement block form
			Integer newBlockIndex = Integer.parseInt(indexPaths.get(indexPaths.size()-1).split(":")[0])+1;
			UserWorkoutBlockForm newBlockForm = new UserWorkoutBlockForm();

			// move the selected exercises into the replacement block
			for (int i = indexPaths.size()-1; i >= 0; i--) {
				String indexPath = indexPaths.get(i);
				Integer section = Integer.parseInt(indexPath.split(":")[0]);
				Integer row = Integer.parseInt(indexPath.split(":")[1]);
				UserWorkoutBlockForm blockForm = workoutForm.getBlocks().get(section);
				UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(row);

				blockForm.getExercises().remove(exerciseForm);
				newBlockForm.getExercises().add(0, exerciseForm);

				// delete the source block if empty
				if (blockForm.getExercises().size() < 1) {
					workoutForm.getBlocks().remove(blockForm);
					// Each emptied block lies before the insertion point, so the index moves down.
					// For example, with "0:1" and "2:0", where block 2 holds one exercise, the
					// index starts at 3, falls to 2 when block 2 empties, and the new block is
					// inserted at 2.
					newBlockIndex--;
				}
			}
			workoutForm.getBlocks().add(newBlockIndex, newBlockForm);

			generateViewModel();

			// A final copy lets the anonymous Runnable read the index.
			final Integer newSectionIndex = newBlockIndex;
			// Selection and scrolling wait 200 ms on debouncer instead of running right after
			// generateViewModel.
			debouncer.postDelayed(new Runnable() {
				@Override
				public void run() {
					// select the new block
					setSelectedBlockIndex(newSectionIndex);

					// scroll to block
					Integer adapterPosition = getAdapterPosition(newSectionIndex, 0);
					listView.smoothScrollToPosition(adapterPosition);
				}
			}, 200);
		}

		public void replaceBlock(Integer blockIndex, UserWorkoutBlockForm blockForm) {
			// An index past the last block is ignored, and the form stays unchanged.
			if (blockIndex < workoutForm.getBlocks().size()) {
				workoutForm.getBlocks().set(blockIndex, blockForm);
				generateViewModel();
			}
		}
	}
}
