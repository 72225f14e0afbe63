/*
 * Binds each MediaModel in the list to a layout_track_item row. Title and subtitle go into two
 * text views, and Glide loads artworkUrl into the artwork image. Taps on accessoryFrameView are
 * reported as child clicks through BaseQuickAdapter.
 */
package live.coconut.player.playerview;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.callarel.myplayer.player.model.MediaModel;

import java.util.List;

import com.media.app.R;

public class BaseAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {
  public BaseAdapter(List data) {
    super(R.layout.layout_track_item, data);
  }

  @Override public void convert(BaseViewHolder helper, MediaModel item) {
    helper.addOnClickListener(R.id.accessoryFrameView);
    helper.setText(R.id.tvTitle, item.title);
    helper.setText(R.id.tvSubtitle, item.subtitle);
    final ImageView artworkView = helper.itemView.findViewById(R.id.ivArtwork);
    Glide.with(artworkView).load(item.artworkUrl).into(artworkView);
  }
}
