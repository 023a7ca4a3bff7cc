/*
 * Gives typed access to the player layout's FrameLayout root and ten child views: four ImageViews,
 * two media3 PlayerViews, a Button, a LinearLayout and two TextViews. Both inflate overloads build
 * the tree from R.layout.activity_player and pass it to bind. bind is the only caller of the
 * private constructor, so a binding exists only when all ten views are found. Its final fields are
 * set once and keep those views for the binding's lifetime.
 */
package com.zennerel.firestick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zennerel.firestick.R;

/** View binding de activity_player.xml. */
public final class ActivityPlayerBinding implements ViewBinding {

  /**
   * getRoot returns this root. bind casts the inflated root to FrameLayout, so the layout's top
   * element must be of that type.
   */
  @NonNull private final FrameLayout rootView;

  /**
   * Every public view field is non-null, because bind throws before the constructor runs if any
   * lookup fails.
   */
  @NonNull public final ImageView backdropA;
  @NonNull public final ImageView backdropB;
  @NonNull public final Button btnWifiPlayer;
  @NonNull public final ImageView imageA;
  @NonNull public final ImageView imageB;
  @NonNull public final LinearLayout layoutOffline;
  @NonNull public final TextView txtDeviceName;
  @NonNull public final TextView txtStatus;
  /**
   * videoA and videoB are cast to media3 PlayerView, so the layout must declare that class for
   * both ids.
   */
  @NonNull public final PlayerView videoA;
  @NonNull public final PlayerView videoB;

  /**
   * Private, so only bind can create an instance after checking each view.
   */
  private ActivityPlayerBinding(
      @NonNull FrameLayout rootView,
      @NonNull ImageView backdropA,
      @NonNull ImageView backdropB,
      @NonNull Button btnWifiPlayer,
      @NonNull ImageView imageA,
      @NonNull ImageView imageB,
      @NonNull LinearLayout layoutOffline,
      @NonNull TextView txtDeviceName,
      @NonNull TextView txtStatus,
      @NonNull PlayerView videoA,
      @NonNull PlayerView videoB) {
    this.rootView = rootView;
    this.backdropA = backdropA;
    this.backdropB = backdropB;
    this.btnWifiPlayer = btnWifiPlayer;
    this.imageA = imageA;
    this.imageB = imageB;
    this.layoutOffline = layoutOffline;
    this.txtDeviceName = txtDeviceName;
    this.txtStatus = txtStatus;
    this.videoA = videoA;
    this.videoB = videoB;
  }

  @NonNull
  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the tree detached and ignoring the XML root's layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always inflates with attachToRoot false, so the returned view is the layout root itself and
    // not the parent. The parent still supplies layout params for that root.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // Attaching is done manually instead. A true flag needs a non-null parent, or addView is
    // called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Holds the id currently looked up, so a missing view can be named in the error.
    int id = R.id.backdropA;
    // Views are looked up in a fixed order, and each is cast to its field's type. A view found
    // under the right id but of another class throws ClassCastException here instead of the
    // missing-view error.
    ImageView backdropA = (ImageView) ViewBindings.findChildViewById(rootView, id);
    if (backdropA != null) {
      id = R.id.backdropB;
      ImageView backdropB = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (backdropB != null) {
        id = R.id.btnWifiPlayer;
        Button btnWifiPlayer = (Button) ViewBindings.findChildViewById(rootView, id);
        if (btnWifiPlayer != null) {
          id = R.id.imageA;
          ImageView imageA = (ImageView) ViewBindings.findChildViewById(rootView, id);
          if (imageA != null) {
            id = R.id.imageB;
            ImageView imageB = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (imageB != null) {
              id = R.id.layoutOffline;
              LinearLayout layoutOffline = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
              if (layoutOffline != null) {
                id = R.id.txtDeviceName;
                TextView txtDeviceName = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (txtDeviceName != null) {
                  id = R.id.txtStatus;
                  TextView txtStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
                  if (txtStatus != null) {
                    id = R.id.videoA;
                    PlayerView videoA = (PlayerView) ViewBindings.findChildViewById(rootView, id);
                    if (videoA != null) {
                      id = R.id.videoB;
                      PlayerView videoB = (PlayerView) ViewBindings.findChildViewById(rootView, id);
                      // Last lookup: if only videoB is missing, nine lookups succeed and id is
                      // left at R.id.videoB for the message below.
                      if (videoB != null) {
                        return new ActivityPlayerBinding(
                            (FrameLayout) rootView,
                            backdropA,
                            backdropB,
                            btnWifiPlayer,
                            imageA,
                            imageB,
                            layoutOffline,
                            txtDeviceName,
                            txtStatus,
                            videoA,
                            videoB);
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
    // Only reached when some lookup returned null. The message names the resource of the first
    // absent view in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
