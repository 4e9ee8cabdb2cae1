/*
 * Shows a draggable floating button over an activity's content root, and a dimmed quick panel of
 * shortcut buttons that opens when the button is tapped. The constructor wires a touch listener
 * that tells a drag from a tap by a 20-pixel threshold. After a drag the listener snaps the button
 * to the left or right edge, and on a tap it calls showQuickPanel(). show() and hide() attach and
 * detach the button, showQuickPanel() and hideQuickPanel() do the same for the panel, and both
 * pairs use _rootView as the host. Each panel shortcut opens a GameSDKProxy page only when the
 * login helper has data; otherwise it shows a toast and leaves the panel open.
 */
package com.fenvenor.sdk.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.util.ResourceHelper;

public class SDKQuickButton extends ImageView {

    /**
     * Content FrameLayout of the current activity, which hosts both this button and the quick
     * panel; set by show(), or lazily by showQuickPanel() if show() was never called.
     */
    private FrameLayout _rootView;
    /**
     * Toast text for shortcuts tapped before login data exists; loaded once in the constructor.
     */
    private String alertSDKQuickNoMSG = "";

    /**
     * Button size in pixels, passed straight to LayoutParams; the halves centre the button under
     * the finger while dragging, and the full width places it flush against the right edge after a
     * snap.
     */
    private final int default_width = 80;
    private final int default_height = 80;
    private final int half_default_width = default_width / 2;
    private final int half_default_height = default_height / 2;

    private Activity _activity;
    private GameSDKProxy _SDKProxy;
    private View _quickPanelView;
    private RelativeLayout _quickPanel;
    private LinearLayout _grpGuest, _grpAlias;
    private ImageButton _btnIcon_service, _btnIcon_gameNews, _btnIcon_setAlias, _btnIcon_memberInfo, _btnIcon_gameBonus;

    /**
     * Window size passed to show(); only the width is read, to choose the snap edge.
     */
    private int _wWidth, _wHeight;

    public SDKQuickButton(Activity context) {
        super(context);

        _activity = context;
        _SDKProxy = GameSDKProxy.getInstance();

        alertSDKQuickNoMSG = getResources().getString(ResourceHelper.getResourceIdentifier(_activity, "string", "alertSDKQuickNoMSG"));

        setImageResource(ResourceHelper.getResourceIdentifier(context, "drawable", "com_gamesdk_all_05_logo_mousedown"));

        // Fixed 80x80 pixel size with a 100-pixel top margin, so the button first appears at the
        // top-left, below that margin.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(default_width, default_height);
        params.setMargins(0, 100, 0, 0);

        setLayoutParams(params);

        setOnTouchListener(new OnTouchListener() {

            // State for one gesture: the down position and whether the gesture has become a drag.
            // Once isPosChanged is set, every later move follows the finger, even if it comes back
            // inside the threshold.
            private int delta_cord = 20;
            private int src_x_cord = 0;
            private int src_y_cord = 0;
            private Boolean isPosChanged = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isPosChanged = false;
                    src_x_cord = (int) event.getRawX();
                    src_y_cord = (int) event.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    int mx_cord = (int) event.getRawX();
                    int my_cord = (int) event.getRawY();
                    // Example: a down at raw (100, 200) followed by a move to (115, 210) stays a
                    // tap, since neither offset exceeds 20; a move to (125, 210) exceeds it and
                    // sets the view's x to 125 - 40 = 85.
                    if ( isPosChanged || (Math.abs(src_x_cord - mx_cord) > delta_cord) || (Math.abs(src_y_cord - my_cord) > delta_cord) ) {
                        v.setX(mx_cord - half_default_width);
                        v.setY(my_cord - half_default_height);
                        isPosChanged = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (isPosChanged) {
                        // Only x snaps; y keeps its last drag position. With _wWidth 1080, a
                        // release at x 600 is past 540, so x becomes 1080 - 80 = 1000, while a
                        // release at x 300 gives 0.
                        int x_cord = (int) event.getRawX();
                        // snap to the nearest horizontal screen edge
                        if (x_cord > (_wWidth / 2)) {
                            v.setX(_wWidth - default_width);
                        } else {
                            v.setX(0);
                        }

                    } else {
                        // A press and release that never passed the threshold counts as a tap.
                        showQuickPanel();
                    }
                    break;
                default:
                    break;
                }
                // Consuming every event keeps the view's own click handling out, so the tap case
                // above is the only way the panel opens.
                return true;
            }
        });

        LayoutInflater layoutInflater = LayoutInflater.from(_activity);
        // Inflated without a parent; _quickPanel is then removed from the inflated tree so it can
        // be added to _rootView on its own, because addView rejects a child that already has a
        // parent.
        _quickPanelView = layoutInflater.inflate(ResourceHelper.getResourceIdentifier(context, "layout", "com_gamesdk_quickpanel"), null);
        _quickPanel = (RelativeLayout) _quickPanelView.findViewById(ResourceHelper.getResourceIdentifier(_activity, "id", "quickPanel"));
        _grpGuest = (LinearLayout) _quickPanelView.findViewById(ResourceHelper.getResourceIdentifier(_activity, "id", "grpGuest"));
        _grpAlias = (LinearLayout) _quickPanelView.findViewById(ResourceHelper.getResourceIdentifier(_activity, "id", "grpAlias"));
        _btnIcon_service = (ImageButton) _quickPanelView.findViewById(ResourceHelper.getResourceIdentifier(_activity, "id", "btnIcon_service"));
        _btnIcon_gameNews = (ImageButton) _quickPanelView.findViewById(ResourceHelper.getResourceIdentifier(_activity, "id", "btnIcon_gameNews"));
        _btnIcon_setAlias = (ImageButton) _quickPanelView.findViewById(ResourceHelper.getResourceIdentifier(_activity, "id", "btnIcon_setAlias"));
        _btnIcon_memberInfo = (ImageButton) _quickPanelView.findViewById(ResourceHelper.getResourceIdentifier(_activity, "id", "btnIcon_memberInfo"));
        _btnIcon_gameBonus = (ImageButton) _quickPanelView.findViewById(ResourceHelper.getResourceIdentifier(_activity, "id", "btnIcon_gameBonus"));

        ViewGroup vg1 = (ViewGroup) _quickPanel.getParent();
        vg1.removeView(_quickPanel);
        // Alpha 100 of 255 gives a translucent black layer; a tap on the layer that no child
        // consumes closes the panel.
        _quickPanel.setBackgroundColor(Color.argb(100, 0, 0, 0));
        _quickPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideQuickPanel();
            }
        });

        // Each shortcut below follows the same rule: act only if the login helper has data, then
        // close the panel; otherwise show the toast and keep the panel open.
        _btnIcon_service.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_SDKProxy.getLoginHelper().hasData()) {
                    _SDKProxy.customerReport(_SDKProxy.getContext(), _SDKProxy.getServerID(), _SDKProxy.getAvatarName());
                    hideQuickPanel();
                } else {
                    Toast.makeText(_SDKProxy.getContext(), alertSDKQuickNoMSG, Toast.LENGTH_SHORT).show();
                }
            }
        });
        _btnIcon_gameNews.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_SDKProxy.getLoginHelper().hasData()) {
                    _SDKProxy.showGameNewsPage(_SDKProxy.getContext(), _SDKProxy.getServerID());
                    hideQuickPanel();
                } else {
                    Toast.makeText(_SDKProxy.getContext(), alertSDKQuickNoMSG, Toast.LENGTH_SHORT).show();
                }
            }
        });
        _btnIcon_setAlias.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_SDKProxy.getLoginHelper().hasData()) {
                    _SDKProxy.setAliasAccount(_SDKProxy.getContext(), null);
                    hideQuickPanel();
                } else {
                    Toast.makeText(_SDKProxy.getContext(), alertSDKQuickNoMSG, Toast.LENGTH_SHORT).show();
                }
            }
        });
        _btnIcon_memberInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_SDKProxy.getLoginHelper().hasData()) {
                    _SDKProxy.showMemberInfoPage(_SDKProxy.getContext(), _SDKProxy.getServerID());
                    hideQuickPanel();
                } else {
                    Toast.makeText(_SDKProxy.getContext(), alertSDKQuickNoMSG, Toast.LENGTH_SHORT).show();
                }
            }
        });
        _btnIcon_gameBonus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_SDKProxy.getLoginHelper().hasData()) {
                    _SDKProxy.showGameBonusPage(_SDKProxy.getContext(), _SDKProxy.getServerID());
                    hideQuickPanel();
                } else {
                    Toast.makeText(_SDKProxy.getContext(), alertSDKQuickNoMSG, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Stores the window size used for edge snapping. The content root is looked up on the first
     * call and again for another activity, and reused otherwise. Adding the button while it is
     * still attached throws, so hide() must come between calls.
     */
    public void show(Activity activity, int windowWidth, int windowHeight) {

        _wWidth = windowWidth;
        _wHeight = windowHeight;

        if (_rootView == null || _activity != activity) {
            _rootView = (FrameLayout) activity.findViewById(android.R.id.content);
        }
        _activity = activity;
        _rootView.addView(this);
    }

    /**
     * Detaches the button. It must only be called while the button is attached, since getParent()
     * returns null otherwise.
     */
    public void hide() {
        ViewGroup vg1 = (ViewGroup) getParent();
        vg1.removeView(this);
    }

    /**
     * Adds the panel on top of the button in the same root, then shows the alias group or the
     * guest group depending on the login helper's alias state. The panel must be detached before
     * this call or addView throws. If show() was never called, the root comes from the activity
     * passed to the constructor.
     */
    public void showQuickPanel() {
        if (_rootView == null) {
            _rootView = (FrameLayout) _activity.findViewById(android.R.id.content);
        }

        _rootView.addView(_quickPanel);
        if (_SDKProxy.getLoginHelper().hasAlias()) {
            _grpAlias.setVisibility(View.VISIBLE);
            _grpGuest.setVisibility(View.GONE);
        } else {
            _grpAlias.setVisibility(View.GONE);
            _grpGuest.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same precondition as hide(): the panel must currently be attached.
     */
    public void hideQuickPanel() {
        ViewGroup vg1 = (ViewGroup) _quickPanel.getParent();
        vg1.removeView(_quickPanel);
    }

}
