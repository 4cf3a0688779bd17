/*
 * Holds a list of entities for a Swing combo box together with a parallel list of their display
 * strings, which a Converter produces. setItems sorts the entities by that string form.
 * resetVisuals rebuilds the display list from the entity list, so the two lists share indexes. An
 * optional nullable mode adds a blank first row, tracked by _nullableOffset. The selection is kept
 * as both the entity and its string. setItems, setConverter, live list changes and the selection
 * setters fire a contents-changed event over the whole list, but only once construction has
 * finished.
 */
package com.valraria.client.scanning.gui;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import net.model3.bean.converters.Converter;
import net.model3.bean.converters.ConverterAdapter;
import net.model3.collections.CollectionX;
import net.model3.collections.ListX;

/**
 * A combo box model that holds a list of entities and shows their string form.
 */
public class EntityComboBoxModel<T> extends AbstractListModel implements ComboBoxModel {
    private static final long serialVersionUID = 1L;
    private static final String NULL_TEXT = "";

    /**
     * Static factory that starts the model from an empty list.
     */
    public static <U> EntityComboBoxModel<U> create() {
        return new EntityComboBoxModel<U>(new ArrayList<U>());
    }

    private List<String> _visualItems = new ArrayList<String>();
    private List<T> _entities = new ArrayList<T>();
    private String _selectedItem;
    private T _selectedEntity;
    /**
     * Supplies both the display text and the sort key for each entity.
     */
    private Converter<T> _converter = new ConverterAdapter();
    private boolean _nullable;
    /**
     * Holds 1 when nullable and 0 otherwise. It is added to sizes and subtracted from row indexes
     * so the blank row is skipped.
     */
    private int _nullableOffset;
    /**
     * An explicit default value, which getDefault may also fill in lazily.
     */
    private T _default;

    // keeps visual updates and change events from running before construction has completed
    private boolean _constructorCompleted = false;

    public EntityComboBoxModel(T[] items) {
        this(CollectionX.toList(items));
    }

    public EntityComboBoxModel() {
        this(ListX.<T> create());
    }

    /**
     * setNullable and setItems run while _constructorCompleted is still false, so their
     * resetVisuals calls and change events are skipped. resetVisuals is then called once the flag
     * is true, which builds the display strings.
     */
    public EntityComboBoxModel(List<T> items) {
        setNullable(false);
        setItems(items);
        _constructorCompleted = true;
        resetVisuals();
    }

    public void setConverter(Converter<T> converter) {
        _converter = converter;
        resetVisuals();
        fireEverythingHasChanged();
    }

    /**
     * Null entities are dropped. The entity is appended without sorting, rebuilding the display
     * strings or firing an event, so each caller does its own refresh afterwards.
     */
    public void addEntity(T entity) {
        if (entity != null) {
            _entities.add(entity);
        }
    }

    public List<T> getEntities() {
        return _entities;
    }

    /**
     * With nullable on and three entities, the size is 4 because the blank row is counted.
     */
    public int getSize() {
        return _entities.size() + _nullableOffset;
    }

    public void setNullable(boolean nullable) {
        _nullable = nullable;
        if (_nullable) {
            _nullableOffset = 1;
        } else {
            _nullableOffset = 0;
        }

        resetVisuals();
    }

    /**
     * Loads the current contents of the event list, then mirrors its later inserts, updates and
     * deletes into the entity list. Inserted entities are appended to the end.
     */
    public void setLiveItems(EventList<T> eventList) {
        setItems(eventList);
        eventList.addListEventListener(new ListEventListener<T>() {
            public void listChanged(ListEvent<T> listChanges) {
                // One event can carry several changes; the source list already holds the new values.
                while (listChanges.next()) {
                    if (listChanges.getType() == ListEvent.INSERT) {
                        addEntity(listChanges.getSourceList().get(listChanges.getIndex()));
                    } else if (listChanges.getType() == ListEvent.UPDATE) {
                        // An update finds the entity by its old value; if that value is not in the
                        // list, the change is ignored.
                        int oldIndex = _entities.indexOf(listChanges.getOldValue());
                        if (oldIndex >= 0) {
                            _entities.set(oldIndex, listChanges.getSourceList().get(listChanges.getIndex()));
                        }
                    } else if (listChanges.getType() == ListEvent.DELETE) {
                        _entities.remove(listChanges.getOldValue());
                    }
                }
                resetVisuals();
                fireEverythingHasChanged();
            }
        });

    }

    /**
     * Replaces the entity list, and a null collection leaves it empty. addEntity drops null items,
     * and the rest are sorted by converter text, so "b","a" becomes "a","b".
     */
    public void setItems(Collection<T> items) {
        _entities.clear();
        if (items != null) {
            for (T t : items) {
                addEntity(t);
            }

            // sort by the converter's string form
            Comparator<T> c = new Comparator<T>() {
                public int compare(T o1, T o2) {
                    // Compares the two converter strings on every comparison, using case-sensitive
                    // String order.
                    return _converter.valueToString(o1).compareTo(_converter.valueToString(o2));
                }
            };

            Collections.sort(_entities, c);
        }
        resetVisuals();
        fireEverythingHasChanged();
    }

    private void resetVisuals() {
        if (!_constructorCompleted) {
            return;
        }
        _visualItems.clear();
        for (T t : _entities) {
            _visualItems.add(_converter.valueToString(t));
        }
    }

    /**
     * Maps a row index to an entity. With nullable on, row 0 is null and row 1 is entity 0.
     */
    public T getEntityAt(int index) {
        if (index == 0 && _nullable) {
            return null;
        }
        return _entities.get(index - _nullableOffset);
    }

    public Object getElementAt(int index) {
        // When the display list is empty, any index yields the blank text.
        if (_visualItems == null || _visualItems.size() == 0 || (index == 0 && _nullable)) {
            return NULL_TEXT;
        }

        return _visualItems.get(index - _nullableOffset);
    }

    public void setSelectedItem(Object anItem) {
        Object entityItem = null;
        Object stringItem = null;

        // Null, blank or unlisted input clears the selection. Otherwise the match is by string, so
        // entities with identical strings all resolve to the first one.
        if (anItem == null || anItem.equals(NULL_TEXT)) {
            // intentionally left blank
        } else {
            int index = _visualItems.indexOf(anItem);
            if (index >= 0) {
                stringItem = _visualItems.get(index);
                entityItem = _entities.get(index);
            }
        }
        _selectedEntity = (T) entityItem;
        _selectedItem = (String) stringItem;
        fireEverythingHasChanged();
    }

    private void fireEverythingHasChanged() {
        if (_constructorCompleted) {
            // Reports rows 0 through the entity count plus the offset, so three entities with the
            // blank row give 0..4.
            fireContentsChanged(this, 0, _entities.size() + _nullableOffset);
        }
    }

    public T getSelectedEntity() {
        return _selectedEntity;
    }

    /**
     * Selects by entity equality. A null entity, or one not in the list, clears both the entity
     * selection and the string selection.
     */
    public void setSelectedEntity(T selectedEntity) {
        Object realEntity = null;
        Object visualItem = null;
        if (selectedEntity != null) {
            int indexOf = _entities.indexOf(selectedEntity);
            if (_entities.size() != 0 && indexOf >= 0) {
                visualItem = _visualItems.get(indexOf);
                realEntity = selectedEntity;
            }
        }
        _selectedEntity = (T) realEntity;
        _selectedItem = (String) visualItem;
        fireEverythingHasChanged();
    }

    public Object getSelectedItem() {
        return _selectedItem;
    }

    public void setDefault(T value) {
        _default = value;
    }

    /**
     * With no explicit default and exactly one entity, that entity becomes the default and stays
     * the default.
     */
    public T getDefault() {
        if (_default == null && _entities.size() == 1) {
            _default = _entities.get(0);
        }
        return _default;
    }

    /**
     * Selects the default entity; when there is no default, this clears the selection.
     */
    public void reset() {
        setSelectedEntity(getDefault());
    }
}
