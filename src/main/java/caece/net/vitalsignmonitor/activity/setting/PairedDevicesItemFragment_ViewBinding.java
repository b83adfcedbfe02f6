/*
 * Binds the fragment's RecyclerView to its list field from the root passed in, and nulls the field
 * again on unbind; a second unbind throws IllegalStateException.
 */
package caece.net.vitalsignmonitor.activity.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import caece.net.vitalsignmonitor.R;

public class PairedDevicesItemFragment_ViewBinding implements Unbinder {
  private PairedDevicesItemFragment target;

  /**
   * The only constructor takes an explicit root, the view inflated in onCreateView.
   */
  @UiThread
  public PairedDevicesItemFragment_ViewBinding(PairedDevicesItemFragment target, View source) {
    this.target = target;

    // This throws if the root holds no view with id list or that view is not a RecyclerView, so it
    // must run after that layout is inflated.
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PairedDevicesItemFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Afterwards the fragment keeps no reference to the list.
    target.list = null;
  }
}
