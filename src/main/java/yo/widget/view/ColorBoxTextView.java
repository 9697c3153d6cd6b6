/*
 * Lays out a color swatch and a text label side by side by inflating a layout into this horizontal
 * LinearLayout, and forwards the color and text setters to those two children.
 */
package yo.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import yo.app.R;

public class ColorBoxTextView extends LinearLayout {

   private ColorBoxView boxView;
   private TextView textView;

   public ColorBoxTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.initViews();
   }

   private void initViews() {
      this.setOrientation(HORIZONTAL);
      LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService("layout_inflater");
      // Passing true attaches the inflated children straight to this view, so the lookups below
      // find color_box and text_view among its own children.
      inflater.inflate(R.layout.color_text_view, this, true);
      this.boxView = (ColorBoxView)this.findViewById(R.id.color_box);
      this.textView = (TextView)this.findViewById(R.id.text_view);
   }

   public void setBoxColor(int color) {
      this.boxView.setColor(color);
   }

   public void setText(String string) {
      this.textView.setText(string);
   }
}
