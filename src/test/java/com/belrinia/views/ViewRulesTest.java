package com.belrinia.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.belrinia.uicontrols.CircleTransform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules of the app's own list and picture helpers that the paged lists and round pictures rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewRulesTest {

    /** The endless list asks for the next page once at its end, and no more when the server's total is reached. */
    @Test
    public void endlessListLoadsNextPageUntilTheTotal() {
        final int[] loads = {0};
        RPEndlessListView list = new RPEndlessListView(RuntimeEnvironment.getApplication());
        Rows adapter = new Rows(5, 3);
        list.setAdapter(adapter);
        list.setListener(() -> loads[0]++);

        list.onScroll(list, 0, 3, 3);
        list.onScroll(list, 0, 3, 3);
        assertEquals("one request while a page is loading", 1, loads[0]);

        list.addNewData(Arrays.<Object>asList("d", "e"));
        list.onScroll(list, 0, 5, 5);
        assertEquals("no request once all rows are there", 1, loads[0]);
    }

    /** A picture cropped for a round avatar keeps its middle and drops its corners. */
    @Test
    public void circleTransformCropsToACircle() {
        Bitmap square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        Bitmap round = new CircleTransform(0, Color.WHITE).transform(square);
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(Color.RED, round.getPixel(round.getWidth() / 2, round.getHeight() / 2));
    }

    private static final class Rows extends EndlessAdapter {
        private final List<Object> rows = new ArrayList<>();
        private final int total;

        Rows(int total, int first) {
            this.total = total;
            for (int i = 0; i < first; i++) {
                rows.add("row" + i);
            }
        }

        @Override public void addAll(List<Object> more) { rows.addAll(more); }
        @Override public int getTotalItemCount() { return total; }
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) { return new View(parent.getContext()); }
    }
}
