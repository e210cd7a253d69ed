/*
 * Carries one page of a widget listing: a status code, page size, page number, message and a list
 * of widget entries, each with an image, package name, name and description. Every scalar value is
 * held as a String, including the code, limit and page number, so callers must parse them
 * themselves. All state is reached only through plain getters and setters.
 */
package com.cytabex.weather.widget.models;

import java.util.ArrayList;

public class WidgetModel
{
    private String status_code;

    private String limit;

    private String page_no;

    /**
     * Stays null until setWidget_list is called, so callers must check before iterating.
     */
    private ArrayList<Widget_list> widget_list;

    private String msg;

    public String getStatus_code ()
    {
        return status_code;
    }

    public void setStatus_code (String status_code)
    {
        this.status_code = status_code;
    }

    public String getLimit ()
    {
        return limit;
    }

    public void setLimit (String limit)
    {
        this.limit = limit;
    }

    public String getPage_no ()
    {
        return page_no;
    }

    public void setPage_no (String page_no)
    {
        this.page_no = page_no;
    }

    public ArrayList<Widget_list> getWidget_list ()
    {
        return widget_list;
    }

    public void setWidget_list (ArrayList<Widget_list> widget_list)
    {
        this.widget_list = widget_list;
    }

    public String getMsg ()
    {
        return msg;
    }

    public void setMsg (String msg)
    {
        this.msg = msg;
    }

    @Override
    public String toString()
    {
        // The list prints through ArrayList's own toString, which calls each entry's toString
        // below, so one call dumps the whole page.
        return "ClassPojo [status_code = "+status_code+", limit = "+limit+", page_no = "+page_no+", widget_list = "+widget_list+", msg = "+msg+"]";
    }

    /**
     * Declared as a non-static inner class, so each entry can only be created through an enclosing
     * WidgetModel instance.
     */
    public class Widget_list {
        private String widget_image;

        private String package_name;

        private String widget_name;

        private String widget_description;

        public String getWidget_image ()
        {
            return widget_image;
        }

        public void setWidget_image (String widget_image)
        {
            this.widget_image = widget_image;
        }

        public String getPackage_name ()
        {
            return package_name;
        }

        public void setPackage_name (String package_name)
        {
            this.package_name = package_name;
        }

        public String getWidget_name ()
        {
            return widget_name;
        }

        public void setWidget_name (String widget_name)
        {
            this.widget_name = widget_name;
        }

        public String getWidget_description ()
        {
            return widget_description;
        }

        public void setWidget_description (String widget_description)
        {
            this.widget_description = widget_description;
        }

        @Override
        public String toString()
        {
            return "ClassPojo [widget_image = "+widget_image+", package_name = "+package_name+", widget_name = "+widget_name+", widget_description = "+widget_description+"]";
        }
    }


}
