/*
 * Shows a list of meetup JSON objects followed by one extra action card. getItemCount reports one
 * more than the array size. getItemViewType gives that last extra position type 2, and gives each
 * real item type 1 or 0 from its is_online flag. onCreateViewHolder and onBindViewHolder switch on
 * those three values. Only person cards are bound; the action card gets no data.
 */
package com.fenroza.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class OnlinePeopleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public JsonArray items;
    private Context context;

    public OnlinePeopleAdapter(Context context, JsonArray items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Types 0 and 1 both make a MeetupFeedCardView; they differ only in the boolean flag,
        // which follows is_online.
        if (viewType == 0) {
            return new PersonCardViewHolder(new MeetupFeedCardView(this.context, false));
        } else if (viewType == 1) {
            return new PersonCardViewHolder(new MeetupFeedCardView(this.context, true));
        } else if (viewType == 2) {
            return new ActionCardViewHolder(new ActionCardView(this.context));
        }

        return null;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int listPosition) {
        if (viewHolder.getItemViewType() == 0 || viewHolder.getItemViewType() == 1) {
            PersonCardViewHolder holder = (PersonCardViewHolder) viewHolder;
            MeetupFeedCardView cardView = holder.cardView;
            cardView.bindMeetup((JsonObject) this.items.get(listPosition));
            // The fixed size is applied only on KitKat and newer; older versions keep the card's
            // own layout params.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                float density = this.context.getResources().getDisplayMetrics().density;
                // Example: at density 2.0 a card is 480 by 532 pixels, which is 240 by 266 dp.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (240.0f * density), (int) (266.0f * density));
                LinearLayout.LayoutParams paramsCopy = new LinearLayout.LayoutParams(params);
                // The first card gets a wider left margin, 12 against 3; margins are raw pixels,
                // not scaled by density.
                if (listPosition == 0) {
                    paramsCopy.setMargins(12, 0, 3, 0);
                } else {
                    paramsCopy.setMargins(3, 0, 3, 0);
                }
                holder.cardView.setLayoutParams(paramsCopy);
            }

        }
    }

    @Override
    public final int getItemViewType(int position) {
        // The position one past the last item is the action card; every other position reads
        // is_online, which must be present.
        if (position == this.items.size()) {
            return 2;
        } else {
            JsonObject item = (JsonObject) this.items.get(position);
            return item.get("is_online").getAsBoolean() ? 1 : 0;
        }
    }

    @Override
    public final int getItemCount() {
        // The +1 makes room for the trailing action card, so an empty array still shows one card.
        return this.items.size() + 1;
    }

    public static final class PersonCardViewHolder extends RecyclerView.ViewHolder {
        MeetupFeedCardView cardView;

        public PersonCardViewHolder(MeetupFeedCardView cardView) {
            super(cardView);
            this.cardView = cardView;
        }
    }

    public static final class ActionCardViewHolder extends RecyclerView.ViewHolder {
        ActionCardView cardView;

        public ActionCardViewHolder(ActionCardView cardView) {
            super(cardView);
            this.cardView = cardView;
        }
    }
}
