package app.ids;

import atws.app.R;

// Animation resource ids.
public final class AnimIds
{
  public static final int ICON_ANIMATION = R.anim.icon_animation;
  public static final int slide_left_in = R.anim.slide_left_in;
  public static final int slide_left_out = R.anim.slide_left_out;
  public static final int slide_right_in = R.anim.slide_right_in;
  public static final int slide_right_out = R.anim.slide_right_out;
}
