/*
 * Describes one kind of table view: the type string that items refer to, the TableBaseView
 * subclass to create, and either a layout resource inflated for each holder or a single prebuilt
 * View. Holders are created through reflection using the subclass's constructor that takes a View.
 * Any reflection failure prints a stack trace and returns null instead of throwing.
 */
package net.selvirix.android.tableview;

import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import net.selvirix.android.tableview.view.TableBaseView;

public class TablePrototype {
    public String type;
    public Class viewClass;
    public Integer layoutId;
    /**
     * When set, type() reports STATIC and the adapter reparents this one View instead of inflating
     * layoutId.
     */
    public View staticView;

    public enum Type {
        RECYCLED, STATIC
    }

    public static class Header extends TablePrototype{
        public Header(String type, Integer layoutId, Class viewClass) {
            super(type, viewClass);
            this.layoutId = layoutId;
        }

        public Header(String type, View staticView, Class viewClass) {
            super(type, viewClass);
            this.staticView = staticView;
        }
    }

    public static class Cell extends TablePrototype{
        public Cell(String type, Integer layoutId, Class viewClass) {
            super(type, viewClass);
            this.layoutId = layoutId;
        }

        public Cell(String type, View staticView, Class viewClass) {
            super(type, viewClass);
            this.staticView = staticView;
        }
    }

    public static class Footer extends TablePrototype{
        public Footer(String type, Integer layoutId, Class viewClass) {
            super(type, viewClass);
            this.layoutId = layoutId;
        }

        public Footer(String type, View staticView, Class viewClass) {
            super(type, viewClass);
            this.staticView = staticView;
        }
    }

    /**
     * Header, Cell and Footer each set exactly one of layoutId or staticView; the adapter checks
     * the subclass to pick the wrapper layout.
     */
    public TablePrototype(String type, Class viewClass){
        this.type = type;
        this.viewClass = viewClass;
    }

    public TableBaseView createViewHolder(View view){

        try {
            // The view class must declare a constructor with a single View parameter.
            Constructor ctor = viewClass.getDeclaredConstructor(View.class);
            return (TableBaseView) ctor.newInstance(view);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Type type(){
        if(staticView != null)
            return Type.STATIC;
        else
            return Type.RECYCLED;
    }
}
