/*
 * Adapts a JsonArray of people to a RecyclerView through BaseRecyclerAdapter's content hooks. Each
 * item's type field picks its view. RESULT_END items get a fixed end-of-results message, and every
 * other item gets a PersonCardView bound to that JSON object. Follow and unfollow events from the
 * cards reach the PeopleSelectionListener as selected and dismissed.
 */
package com.fenroza.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.rove.travel.app.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class PeopleRecyclerAdapter extends BaseRecyclerAdapter {

	protected Context context;

	public JsonArray items;
    public String sectionTitle;

    public PeopleSelectionListener listener;

    /**
     * sectionTitle is handed to every PersonCardView built; the protected constructor leaves it
     * and listener null.
     */
    public PeopleRecyclerAdapter(Context context, JsonArray items, String tag, PeopleSelectionListener listener) {
        this(context, items);
        this.listener = listener;
        this.sectionTitle = tag;
    }

    protected PeopleRecyclerAdapter(Context context, JsonArray items) {
        this.context = context;
        this.items = items;
    }

    @Override
    protected final void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Only person rows are bound; the end view keeps the message set when it was created.
        if(getContentItemViewType(position) == 0) {
            bindPersonView(holder.itemView, position);
        }
    }

    @Override protected final RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {

        View view;
        if(viewType == 0) {
            view = createPersonView();
        } else {
            view = createEndView();
        }
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override public final int getContentItemCount() {
		return items.size();
	}

	@Override protected final int getContentItemViewType(int position) {

        JsonObject jsonObject = (JsonObject) getItem(position);

        // A missing type field counts as an empty string, so such items show as people.
        String itemType = jsonObject.get("type") != null ? jsonObject.get("type").getAsString() : "";

        if ("RESULT_END".equals(itemType)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Creates the view to display a single person in the list
     * Override this method to customize the view for a person
     */
    public View createPersonView() {
        PersonCardView personCardView = new PersonCardView(context, sectionTitle);
        personCardView.setPeopleCardListener(new PersonCardView.PersonCardListener() {
            @Override
            public void onFollowed(String personId) {
                // Checked on each event because listener is public and stays null after the
                // protected constructor.
                if(listener != null) {
                    listener.onPersonSelected(personId);
                }
            }

            @Override
            public void onUnfollowed(String personId) {
                if(listener != null) {
                    listener.onPersonDismissed(personId);
                }
            }
        });
        return personCardView;
    }

	/**
	 * Binds data for each view in the list
     * Override this method to bind a person to the view created from the {@link #createPersonView()}
     * method
	 */
    public void bindPersonView(View view, int position) {
        ((PersonCardView)view).bind((JsonObject) items.get(position));
    }

    public View createEndView() {
        ResultEndView resultEndView = new ResultEndView(context);
        resultEndView.setResultEndMessage(R.string.no_more_people);

        return resultEndView;
    }

    public final Object getItem(int position) {
        // Throws ClassCastException if the element isn't a JSON object; getContentItemViewType
        // relies on the same cast.
        return (JsonObject) items.get(position);
    }

    /**
     * Receives the person id a card reports when it is followed or unfollowed.
     */
    public interface PeopleSelectionListener {
        void onPersonSelected(String personId);
        void onPersonDismissed(String personId);
    }
}
