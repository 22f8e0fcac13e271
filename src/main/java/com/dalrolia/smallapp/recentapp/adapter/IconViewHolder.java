package com.dalrolia.smallapp.recentapp.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class IconViewHolder {
  public WeakReference loadTaskRef;
  public WeakReference applyTaskRef;

  public int position;

  public ImageView iconView;
  public ImageView iconOverlay;
  public TextView labelView;
}
