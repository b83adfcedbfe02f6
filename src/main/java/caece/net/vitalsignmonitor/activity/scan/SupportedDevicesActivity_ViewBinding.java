/*
 * Binds five views of SupportedDevicesActivity to the activity's fields: the list, toolbar,
 * progress bar, its label and their holder. unbind clears them again. No click handlers are
 * attached, so the class keeps no view references of its own and its target needs no final
 * modifier. A missing id or a wrong view type throws during construction, with the field named.
 */
package caece.net.vitalsignmonitor.activity.scan;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import caece.net.vitalsignmonitor.R;

public class SupportedDevicesActivity_ViewBinding implements Unbinder {
  private SupportedDevicesActivity target;

  @UiThread
  public SupportedDevicesActivity_ViewBinding(SupportedDevicesActivity target) {
    // Uses the window's decor view as the root, so the content view must be set before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SupportedDevicesActivity_ViewBinding(SupportedDevicesActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.progressLabel = Utils.findRequiredViewAsType(source, R.id.progress_label, "field 'progressLabel'", TextView.class);
    // The holder must be a RelativeLayout or a subclass of it, since the cast checks the view
    // against the field's class.
    target.progressBarHolder = Utils.findRequiredViewAsType(source, R.id.progressBarHolder, "field 'progressBarHolder'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SupportedDevicesActivity target = this.target;
    // unbind works only once. A second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this line the activity must not touch these view fields, because each of them is null.
    target.recyclerView = null;
    target.toolbar = null;
    target.progress = null;
    target.progressLabel = null;
    target.progressBarHolder = null;
  }
}
