/*
 * Each row's title and highlight come from the playlist at bind time, so a change of current track
 * shows only after the caller notifies the adapter. The click and long-press listeners are fixed
 * once per holder when it is created. They look up the holder's adapter position only when the
 * event fires, so a recycled row reports the track it shows now.
 */
package com.NortaTor.topmusic;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a row with its title for each track of a playlist. Tapping a row reports the track, a
 * long press opens the track's context menu, and the current track's row stands out.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
   public interface TrackClickListener {
      void onTrackClicked(int position);
   }

   public interface TrackContextMenuListener {
      void onCreateTrackContextMenu(ContextMenu menu, int position);
   }

   /**
    * This may be null, in which case there are no rows and onBindViewHolder is not reached.
    */
   Playlist playlist;
   private final LayoutInflater inflater;
   private final TrackClickListener clickListener;
   private final TrackContextMenuListener menuListener;
   private final int currentRowColor;

   public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener,
         Playlist playlist) {
      this.inflater = LayoutInflater.from(context);
      this.clickListener = clickListener;
      this.menuListener = menuListener;
      this.playlist = playlist;
      this.currentRowColor = context.getResources().getColor(R.color.current_track_background, null);
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      // Every row is bound again, which also moves the current-track highlight.
      notifyDataSetChanged();
   }

   static final class TrackViewHolder extends RecyclerView.ViewHolder {
      final TextView titleView;

      TrackViewHolder(View itemView) {
         super(itemView);
         titleView = (TextView) itemView.findViewById(R.id.track_row_title);
      }
   }

   @Override
   public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
      holder.itemView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // getAdapterPosition can be -1 (NO_POSITION) while an update is pending, and that
            // value is passed on as it is.
            clickListener.onTrackClicked(holder.getAdapterPosition());
         }
      });
      holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
         @Override
         public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
         }
      });
      return holder;
   }

   @Override
   public void onBindViewHolder(TrackViewHolder holder, int position) {
      // A position outside the list gives a null item, which shows an empty title.
      AudioItem item = playlist.getItem(position);
      holder.titleView.setText(item != null ? item.title : "");
      boolean current = playlist.isCurrentIndex(position);
      // Both branches set a value, so a recycled row never keeps an earlier highlight; 0 is a
      // fully transparent colour.
      holder.itemView.setBackgroundColor(current ? currentRowColor : 0);
      // A null family keeps the view's typeface and only switches between bold and normal.
      holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
   }

   @Override
   public int getItemCount() {
      return playlist != null ? playlist.size() : 0;
   }
}
