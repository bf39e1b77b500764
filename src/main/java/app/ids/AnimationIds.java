package app.ids;

import atws.app.R;

// Animation resource ids.
public final class AnimationIds
{
  public static final int SLIDE_IN_LEFT = R.anim.slide_in_left;
  public static final int SLIDE_IN_RIGHT = R.anim.slide_in_right;
  public static final int SLIDE_OUT_LEFT = R.anim.slide_out_left;
  public static final int SLIDE_OUT_RIGHT = R.anim.slide_out_right;
  public static final int slideInNext = R.anim.slide_in_next;
  public static final int slideInPrevious = R.anim.slide_in_previous;
  public static final int slideOutNext = R.anim.slide_out_next;
  public static final int slideOutPrevious = R.anim.slide_out_previous;
}
