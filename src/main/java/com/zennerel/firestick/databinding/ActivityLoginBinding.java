/*
 * Gives typed access to the login layout's root and ten child views, so callers read fields
 * instead of repeating id lookups. Both inflate overloads build the view tree from
 * R.layout.activity_login and pass it to bind. bind finds each required child and is the only
 * caller of the private constructor. A binding therefore exists only when every view was found,
 * and its final fields point at the same views for its whole lifetime.
 */
package com.zennerel.firestick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zennerel.firestick.R;

/** View binding de activity_login.xml. */
public final class ActivityLoginBinding implements ViewBinding {

  /**
   * getRoot returns this root. The cast in bind fixes its type, so the layout's top element must
   * be a ConstraintLayout.
   */
  @NonNull private final ConstraintLayout rootView;

  /**
   * Each public view field is non-null once constructed, because bind throws before building the
   * binding if any one view is absent.
   */
  @NonNull public final Button btnLinkDevice;
  @NonNull public final Button btnWifi;
  @NonNull public final LinearLayout cardLogin;
  @NonNull public final ImageView imgLogo;
  @NonNull public final EditText inputAccountCode;
  @NonNull public final ProgressBar progress;
  @NonNull public final TextView txtDeviceId;
  @NonNull public final TextView txtStatus;
  @NonNull public final TextView txtSubtitle;
  @NonNull public final TextView txtTitle;

  /**
   * Private, so instances come only from bind after all ten views were checked.
   */
  private ActivityLoginBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull Button btnLinkDevice,
      @NonNull Button btnWifi,
      @NonNull LinearLayout cardLogin,
      @NonNull ImageView imgLogo,
      @NonNull EditText inputAccountCode,
      @NonNull ProgressBar progress,
      @NonNull TextView txtDeviceId,
      @NonNull TextView txtStatus,
      @NonNull TextView txtSubtitle,
      @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnLinkDevice = btnLinkDevice;
    this.btnWifi = btnWifi;
    this.cardLogin = cardLogin;
    this.imgLogo = imgLogo;
    this.inputAccountCode = inputAccountCode;
    this.progress = progress;
    this.txtDeviceId = txtDeviceId;
    this.txtStatus = txtStatus;
    this.txtSubtitle = txtSubtitle;
    this.txtTitle = txtTitle;
  }

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the tree stays unattached and the XML root's layout params are not
   * applied.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false here, so the call returns the layout's own root rather than the
    // parent, which is the view bind needs. The parent is still passed so that layout params for
    // it are created on the root.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // Attaching is done here by hand instead. Passing true needs a non-null parent, or addView is
    // called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Holds the id currently looked up, so a missing view can be named in the error.
    int id = R.id.btnLinkDevice;
    // Lookups run in a fixed order, and each result is cast to the field's declared type. A view
    // with the right id but another class fails with a ClassCastException, not the missing-view
    // error.
    Button btnLinkDevice = (Button) ViewBindings.findChildViewById(rootView, id);
    if (btnLinkDevice != null) {
      id = R.id.btnWifi;
      Button btnWifi = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnWifi != null) {
        id = R.id.cardLogin;
        LinearLayout cardLogin = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (cardLogin != null) {
          id = R.id.imgLogo;
          ImageView imgLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
          if (imgLogo != null) {
            id = R.id.inputAccountCode;
            EditText inputAccountCode = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (inputAccountCode != null) {
              id = R.id.progress;
              ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
              if (progress != null) {
                id = R.id.txtDeviceId;
                TextView txtDeviceId = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (txtDeviceId != null) {
                  id = R.id.txtStatus;
                  TextView txtStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
                  if (txtStatus != null) {
                    id = R.id.txtSubtitle;
                    TextView txtSubtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (txtSubtitle != null) {
                      id = R.id.txtTitle;
                      TextView txtTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                      if (txtTitle != null) {
                        // Reached only when all ten lookups succeeded. The root itself is cast to
                        // ConstraintLayout, not searched for.
                        return new ActivityLoginBinding(
                            (ConstraintLayout) rootView,
                            btnLinkDevice,
                            btnWifi,
                            cardLogin,
                            imgLogo,
                            inputAccountCode,
                            progress,
                            txtDeviceId,
                            txtStatus,
                            txtSubtitle,
                            txtTitle);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // Reached only when a lookup returned null, and id still holds that view's id. For example, if
    // imgLogo is absent, the three lookups before it succeed and the message names imgLogo's
    // resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
