/*
 * Connects a BleScanViewHolder to the views of one list row: the constructor looks up four child
 * views of the given source view by id and stores them in the holder's fields, and unbind clears
 * those fields again.
 */
package caece.net.vitalsignmonitor.viewpager;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import caece.net.vitalsignmonitor.R;

public class BleScanAdapter$BleScanViewHolder_ViewBinding implements Unbinder {
  private BleScanAdapter.BleScanViewHolder target;

  @UiThread
  public BleScanAdapter$BleScanViewHolder_ViewBinding(BleScanAdapter.BleScanViewHolder target,
      View source) {
    this.target = target;

    // Each lookup is the required kind, so a missing id or a view of another type ends in an
    // exception that names the field.
    target.localName = Utils.findRequiredViewAsType(source, R.id.local_name, "field 'localName'", TextView.class);
    target.macAddress = Utils.findRequiredViewAsType(source, R.id.mac_address, "field 'macAddress'", TextView.class);
    target.rssi = Utils.findRequiredViewAsType(source, R.id.rssi, "field 'rssi'", TextView.class);
    target.listItem = Utils.findRequiredViewAsType(source, R.id.list_item, "field 'listItem'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BleScanAdapter.BleScanViewHolder target = this.target;
    // unbind works only once, because a second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is cleared before the fields so that any later unbind call fails instead of running
    // again.
    this.target = null;

    target.localName = null;
    target.macAddress = null;
    target.rssi = null;
    target.listItem = null;
  }
}
