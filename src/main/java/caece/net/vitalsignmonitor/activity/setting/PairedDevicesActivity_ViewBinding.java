/*
 * Binds PairedDevicesActivity's tab bar, container, toolbar and view pager to its fields, and
 * sends clicks anywhere on the toolbar to onViewClicked. It also copies five strings from
 * resources. Lookups throw, naming the field, when a view is absent or of another type. unbind may
 * be called once. It nulls the four view fields and detaches the toolbar listener, while the
 * strings stay on the activity.
 */
package caece.net.vitalsignmonitor.activity.setting;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import caece.net.vitalsignmonitor.R;

public class PairedDevicesActivity_ViewBinding implements Unbinder {
  private PairedDevicesActivity target;

  /**
   * The toolbar is the only view with a listener, so it is the only view kept here for unbind.
   */
  private View toolbarView;

  @UiThread
  public PairedDevicesActivity_ViewBinding(PairedDevicesActivity target) {
    // Uses the window's decor view as the root, so the content view must be set before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PairedDevicesActivity_ViewBinding(final PairedDevicesActivity target, View source) {
    this.target = target;

    View view;
    target.tabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabs'", TabLayout.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
    // The toolbar is looked up first as a plain View, so the same reference can take the listener
    // and be stored for unbind.
    view = Utils.findRequiredView(source, R.id.toolbar, "field 'toolbar' and method 'onViewClicked'");
    target.toolbar = Utils.castView(view, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    toolbarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.viewpager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewpager'", ViewPager.class);

    // The resources come from the root view's context, so the strings follow that context's
    // configuration, such as its locale.
    Context context = source.getContext();
    Resources res = context.getResources();
    // The strings are read once when binding.
    target.noPairModelName = res.getString(R.string.no_pair_model_name);
    target.noDevicePaired = res.getString(R.string.no_devices_paired);
    target.textVitalSign = res.getString(R.string.tab_vitalsign);
    target.textBloodSugar = res.getString(R.string.tab_bloodsugar);
    target.textWeight = res.getString(R.string.tab_weight);
  }

  @Override
  @CallSuper
  public void unbind() {
    PairedDevicesActivity target = this.target;
    // unbind works only once. A second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabs = null;
    target.container = null;
    target.toolbar = null;
    target.viewpager = null;

    // Clearing the listener drops the view's reference to the activity.
    toolbarView.setOnClickListener(null);
    toolbarView = null;
  }
}
