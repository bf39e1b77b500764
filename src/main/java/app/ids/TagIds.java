package app.ids;

import atws.app.R;

// View tag key ids.
public final class TagIds
{
  public static final int VIEW_TAG_KEY = R.id.view_tag_key;
}
