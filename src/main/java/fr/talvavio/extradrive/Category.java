/*
 * Holds a three-level tree of named categories, each with named subcategories that each hold
 * name/value options. The classes only store what the constructors receive. Each getter returns
 * the very list object it was given, so a change made through the caller's list or through a
 * getter shows up in both.
 */
package fr.talvavio.extradrive;

import java.util.ArrayList;

public class Category
{
    private String name;
    private ArrayList<Subcategory> subcategories;

    public Category(String name, ArrayList<Subcategory> subcategories)
    {
        this.name = name;
        this.subcategories = subcategories;
    }

    public String getName()
    {
        return this.name;
    }

    public ArrayList<Subcategory> getSubcategories()
    {
        return this.subcategories;
    }

    /**
     * A middle level of the tree, nested statically so it can be built without a Category
     * instance.
     */
    public static class Subcategory
    {
        private String name;
        private ArrayList<Option> options;

        public Subcategory(String name, ArrayList<Option> options)
        {
            this.name = name;
            this.options = options;
        }

        public String getName()
        {
            return this.name;
        }

        public ArrayList<Option> getOptions()
        {
            return this.options;
        }

        /**
         * A leaf of the tree, holding one name and its string value, both fixed at construction.
         */
        public static class Option
        {
            private String name, value;

            public Option(String name, String value)
            {
                this.name = name;
                this.value = value;
            }

            public String getName()
            {
                return this.name;
            }

            public String getValue()
            {
                return this.value;
            }
        }
    }
}
