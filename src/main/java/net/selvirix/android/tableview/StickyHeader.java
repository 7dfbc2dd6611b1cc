/*
 * Describes one kind of sticky header by a type string, a layout resource and a view-holder class,
 * and builds its view on demand. createViewHolder wraps the layout in a shared container and
 * creates the holder reflectively. viewHolder stays null until that call succeeds.
 */
package net.selvirix.android.tableview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import net.selvirix.android.tableview.view.StickyHeaderView;

public class StickyHeader {
    public Integer layoutId;
    public Class headerClass;
    public String type;
    /**
     * Remains null if any reflective step in createViewHolder fails, because those exceptions are
     * only printed and not rethrown.
     */
    public StickyHeaderView viewHolder = null;

    //布局的ID | SH数据结构
    public StickyHeader(String type, Integer layoutId, Class headerClass) {
        this.type = type;
        this.layoutId = layoutId;
        this.headerClass = headerClass;
    }

    /**
     * The container layout is inflated into a fresh root FrameLayout, then this header's own
     * layout is inflated into the container's contentView, so every header shares the same outer
     * frame.
     */
    public void createViewHolder(Context context) {
        FrameLayout root = new FrameLayout(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.sticky_header_container, root, true);
        FrameLayout contentView = view.findViewById(R.id.contentView);
        LayoutInflater.from(context).inflate(this.layoutId, contentView, true);
        try {
            // headerClass must declare a constructor taking exactly one View. It receives the whole
            // container root, not contentView.
            Constructor c = this.headerClass.getDeclaredConstructor(View.class);
            viewHolder = (StickyHeaderView) c.newInstance(root);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

}
