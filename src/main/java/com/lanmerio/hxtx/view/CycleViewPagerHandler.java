/*
 * Android Handler subclass that holds the Context given to its constructor.
 */
package com.lanmerio.hxtx.view;

import android.content.Context;
import android.os.Handler;

public class CycleViewPagerHandler extends Handler {

  Context context;
  public CycleViewPagerHandler(Context context){
      this.context = context;
  }
}
