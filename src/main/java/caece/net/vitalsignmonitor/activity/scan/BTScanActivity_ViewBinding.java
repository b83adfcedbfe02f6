/*
 * Binds BTScanActivity's annotated view fields and its click handler to views found under a root
 * view, and releases them again in unbind. The one-argument constructor uses the window's decor
 * view as that root. Each lookup throws, naming the field, if the id is missing or the view has
 * the wrong type.
 */
package caece.net.vitalsignmonitor.activity.scan;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import caece.net.vitalsignmonitor.R;

// Generated code from Butter Knife. Do not modify!
public class BTScanActivity_ViewBinding implements Unbinder {
  private BTScanActivity target;

  /**
   * Kept so that unbind can remove the click listener it installed.
   */
  private View btScanListContentView;

  @UiThread
  public BTScanActivity_ViewBinding(BTScanActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BTScanActivity_ViewBinding(final BTScanActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.manufacturer = Utils.findRequiredViewAsType(source, R.id.manufacturer, "field 'manufacturer'", TextView.class);
    target.modelName = Utils.findRequiredViewAsType(source, R.id.modelName, "field 'modelName'", TextView.class);
    target.addDeviceStep2 = Utils.findRequiredViewAsType(source, R.id.add_device_step2, "field 'addDeviceStep2'", TextView.class);
    target.addDeviceStep3 = Utils.findRequiredViewAsType(source, R.id.add_device_step3, "field 'addDeviceStep3'", TextView.class);
    // One view backs both the field and the click method, so it is looked up once and then cast.
    view = Utils.findRequiredView(source, R.id.btScanListContent, "field 'btScanListContent' and method 'onViewClicked'");
    target.btScanListContent = Utils.castView(view, R.id.btScanListContent, "field 'btScanListContent'", LinearLayout.class);
    btScanListContentView = view;
    // A debouncing listener filters rapid repeat clicks before they reach onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BTScanActivity target = this.target;
    // A second unbind throws; the target is nulled first, so the fields are cleared exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.manufacturer = null;
    target.modelName = null;
    target.addDeviceStep2 = null;
    target.addDeviceStep3 = null;
    target.btScanListContent = null;

    btScanListContentView.setOnClickListener(null);
    btScanListContentView = null;
  }
}
