package android.support.v4.a.a;

import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;

/**
 * Support-library view of a menu item; the two setter methods return this type so calls can be
 * chained after setting an expand listener or action provider.
 */
public interface b extends MenuItem {
    b setSupportOnActionExpandListener(MenuItemCompat.OnActionExpandListener expandListener);

    b setSupportActionProvider(ActionProvider actionProvider);

    @Override
    boolean expandActionView();

    @Override
    boolean isActionViewExpanded();

    @Override
    void setShowAsAction(int actionEnum);

    @Override
    MenuItem setActionView(View view);

    @Override
    MenuItem setActionView(int resId);

    @Override
    View getActionView();
}
