/*
 * Lists the indexing modes offered in a dropdown. Each constant pairs a display id with the
 * ImageIndexer it uses and a hook that configures that indexer for the feeder mode. getIdKeySet
 * gives the ids in declaration order for the dropdown, and enumFromSelectorString maps a chosen id
 * back to its constant. The None and BlankPage indexers come from DependencyInjector, while the
 * three page-count options construct a new FixedPageCountIndexer on each getImageIndexer call.
 */
package com.valraria.client.scanning.gui;

import com.valraria.client.scanning.BlankPageIndexer;
import com.valraria.client.scanning.FixedPageCountIndexer;
import com.valraria.client.scanning.ImageIndexer;
import com.valraria.client.scanning.NoIndexingImageIndexer;
import com.valraria.scanning.device.Feeder;

import net.model3.guice.DependencyInjector;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;

/**
 * 
 * An enum class to handle the set up of the indexer function calls.
 * 
 */
public enum IndexOptionEnum {

    /**
     * Applies no settings and takes its indexer from the injector.
     */
    None() {
        @Override
        public void applySettings(Feeder feeder) {
            // do nothing.
        }

        @Override
        public ImageIndexer getImageIndexer() {
            return DependencyInjector.getInstance(NoIndexingImageIndexer.class);
        }

        @Override
        public String getId() {
            return "None";
        }
    },
    /**
     * Casts the indexer to BlankPageIndexer and tells it whether pages arrive in duplex, which is
     * true only when the feeder is Feeder.Duplex.
     */
    BlankPage() {
        @Override
        public void applySettings(Feeder feeder) {
            ((BlankPageIndexer) getImageIndexer()).isDuplex(Feeder.Duplex.equals(feeder));
        }

        @Override
        public ImageIndexer getImageIndexer() {
            return DependencyInjector.getInstance(BlankPageIndexer.class);
        }

        @Override
        public String getId() {
            return "Blank Page";
        }
    },
    /**
     * Each page-count constant builds its indexer with the count in its name, and its
     * applySettings sets that same count on the indexer it obtains.
     */
    OnePagePerPatientFile() {
        @Override
        public void applySettings(Feeder feeder) {
            ((FixedPageCountIndexer) getImageIndexer()).setPagesPerPatientFile(1);
        }

        @Override
        public ImageIndexer getImageIndexer() {
            return new FixedPageCountIndexer(1);
        }

        @Override
        public String getId() {
            return "1 Page per Patient File";
        }
    },
    TwoPagePerPatientFile() {
        @Override
        public void applySettings(Feeder feeder) {
            ((FixedPageCountIndexer) getImageIndexer()).setPagesPerPatientFile(2);
        }

        @Override
        public ImageIndexer getImageIndexer() {
            return new FixedPageCountIndexer(2);
        }

        @Override
        public String getId() {
            return "2 Page per Patient File";
        }
    },
    ThreePagePerPatientFile() {
        @Override
        public void applySettings(Feeder feeder) {
            ((FixedPageCountIndexer) getImageIndexer()).setPagesPerPatientFile(3);
        }

        @Override
        public ImageIndexer getImageIndexer() {
            return new FixedPageCountIndexer(3);
        }

        @Override
        public String getId() {
            return "3 Page per Patient File";
        }
    };

    /**
     * Used only to report dropdown strings that match no constant.
     */
    private static final Logger logger = LoggerHelper.getLogger();

    /**
     * apply the settings of this index option to its indexer.
     * 
     * @param feeder
     *            the feeder mode.
     */
    abstract public void applySettings(Feeder feeder);

    /**
     * Get the image indexer used by this index selection.
     */
    abstract public ImageIndexer getImageIndexer();

    /**
     * the id of the enum value.
     */
    abstract public String getId();

    /**
     * get the enum based on the strings used in the dropdown widget.
     * 
     * @param selectedStringFromDropdown
     */
    public static IndexOptionEnum enumFromSelectorString(String selectedStringFromDropdown) {
        // Matches case-insensitively against the same strings that each getId returns, so "blank
        // page" gives BlankPage. Anything else, null included, is logged and returns null.
        IndexOptionEnum result = null;
        if ("None".equalsIgnoreCase(selectedStringFromDropdown)) {
            result = None;
        } else if ("Blank Page".equalsIgnoreCase(selectedStringFromDropdown)) {
            result = BlankPage;
        } else if ("1 Page per Patient File".equalsIgnoreCase(selectedStringFromDropdown)) {
            result = OnePagePerPatientFile;
        } else if ("2 Page per Patient File".equalsIgnoreCase(selectedStringFromDropdown)) {
            result = TwoPagePerPatientFile;
        } else if ("3 Page per Patient File".equalsIgnoreCase(selectedStringFromDropdown)) {
            result = ThreePagePerPatientFile;
        } else {
            logger.error("don't know how to handle '" + selectedStringFromDropdown + "'");
        }

        return result;
    }

    /**
     * return an array of ids associated with the enum values.
     */
    public static String[] getIdKeySet() {
        // Fills the array in values() order, so index 0 is "None" and index 4 is "3 Page per
        // Patient File".
        String[] result = new String[values().length];
        int inc = 0;
        for (IndexOptionEnum iOption : values()) {
            result[inc] = iOption.getId();
            inc++;
        }
        return result;
    }
}
