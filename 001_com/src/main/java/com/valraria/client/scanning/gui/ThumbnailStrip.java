/*
 * A scrollable Swing panel of Thumbnails, one per added reference, arranged in groups keyed by the
 * string a GroupingStrategy returns for each thumbnail. _thumbnails keeps every thumbnail in
 * insertion order, _groups maps each key to its Group, and _sortedGroups holds the groups in key
 * order; that order drives the display, getImageCollection and shift-range selection. resetGroups
 * rebuilds the display by regrouping the visible thumbnails, sorting, and adding a separator and a
 * FixedGridLayout panel for each group, while a viewport listener keeps each grid's maximum width
 * equal to the viewport width. Mouse listeners attached in addThumbnail keep the selected set in
 * _selectedThumbnails and notify the selection listener.
 */
package com.valraria.client.scanning.gui;

import com.valraria.core.scanning.gui.ImageProxy;
import com.valraria.core.scanning.gui.ImageProxyPopupFactory;
import com.valraria.corp.ScannedImage;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.model3.collections.ListX;
import net.model3.imaging.Size;
import net.model3.lang.StringX;
import net.model3.logging.Log;
import net.model3.logging.LogHelper;
import net.model3.swing.FixedGridLayout;
import net.model3x.swing.M3Layout;

public class ThumbnailStrip<T> extends JPanel implements Scrollable
{
	private final static Log logger = LogHelper.getLog();
	private static final long serialVersionUID = 1;
	/**
	 * Passed to each thumbnail at creation, so a later setThumbnailSize leaves existing thumbnails
	 * at their old size.
	 */
	Size _thumbnailSize = new Size(200, 200);
	private List<Thumbnail<T>> _thumbnails = new ArrayList<Thumbnail<T>>();
	private ActionListener _selectionListener;
	/**
	 * Anchor for shift-click ranges: the thumbnail of the most recent single left click.
	 */
	Thumbnail<T> _currentThumbnail;
	private ImageProxyPopupFactory _popupFactory;
	private JScrollPane _scrollPane;

	public ThumbnailStrip()
	{
		super();
		_groups = new LinkedHashMap<String, Group>();
		// The default strategy puts every thumbnail under the key "", which resetGroups shows
		// without a separator.
		_groupingStrategy = new GroupingStrategy<T>()
		{
			public String getGroupingField(Thumbnail<T> t)
			{
				return "";
			}
		};
		_captionProvider = new CaptionProvider<T>()
		{
			@Override
			public String getCaption(Thumbnail<T> thumbnail)
			{
				return thumbnail.getImage().getCaption();
			}
		};
		// Together with the "wrap" constraint used in resetGroups, this layout stacks the
		// separators and group panels one under another.
		this.setLayout(new M3Layout());
		this.setBackground(Color.white);
		this.setOpaque(true);
	}

	public ThumbnailStrip(JScrollPane scrollPane)
	{
		this();
		 _scrollPane = scrollPane;
	}

	public void setSelectionListener(ActionListener listener)
	{
		_selectionListener = listener;
	}

	/**
	 * 
	 * @param size size of the image in thumbnails added afterwards
	 */
	public void setThumbnailSize(Size size)
	{
		_thumbnailSize = size;		
	}

	public Set<Thumbnail<T>> getSelectedThumbnails()
	{
		return _selectedThumbnails;
	}

	public void addThumbnail(ImageProxy imageProxy, T reference)
	{
		// The thumbnail joins its group's list here, but it is placed in a panel only when
		// resetGroups builds the group panels.
		final Thumbnail<T> thumbnail = new Thumbnail<T>(imageProxy, this, _thumbnailSize);
		thumbnail.addSelectListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent event)
			{
				// A right press on an unselected thumbnail first replaces the selection with that
				// thumbnail alone; a press on an already selected one keeps a multiple selection.
				// Either way, the popup is built from the clicked thumbnail's proxy.
				if (true && (event.getButton() == MouseEvent.BUTTON3) && _popupFactory != null)
				{
					if (!_selectedThumbnails.contains(thumbnail))
					{
						for (Iterator<Thumbnail<T>> i = _selectedThumbnails.iterator(); i.hasNext();)
						{
							Thumbnail<T> selectedThumbnail = i.next();
							selectedThumbnail.setUnselectedBorder();
						}
						_selectedThumbnails.clear();
						
						_selectedThumbnails.add(thumbnail);
						thumbnail.setSelectedBorder();
						if (_selectionListener != null)
							_selectionListener.actionPerformed(null);
					}
					JPopupMenu menu = _popupFactory.createPopup(thumbnail.getImage());
					menu.show(event.getComponent(), event.getX(), event.getY());
					
				}
				if ((event.getButton() == MouseEvent.BUTTON1) && (event.getClickCount() == 1))
				{
					Set<Thumbnail<T>> newSelection = new HashSet<Thumbnail<T>>();
					
					boolean isCtrl = (event.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK;
					boolean isShift = (event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK;
					boolean isAlt = (event.getModifiersEx() & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK;
					// With Ctrl (but not Alt) the new set starts from the current selection, so
					// the click toggles; e.g. with {A,B} selected, Ctrl-clicking B leaves {A}.
					// Without Ctrl the clicked thumbnail becomes the only selection.
					if (isCtrl && !isAlt)
					{
						newSelection.addAll(_selectedThumbnails);
					}
					// Shift adds the whole range from the anchor to the clicked thumbnail, on top
					// of the old selection only when Ctrl is also held.
					if (isShift && _currentThumbnail != null)
					{
						doShiftSelect(_currentThumbnail, thumbnail, newSelection);
					}
					else
					{
						if (newSelection.contains(thumbnail))
							newSelection.remove(thumbnail);
						else
							newSelection.add(thumbnail);
					}

					// Old borders are cleared before new ones are set, so a thumbnail in both sets
					// ends up selected.
					for (Iterator<Thumbnail<T>> i = _selectedThumbnails.iterator(); i.hasNext();)
					{
						Thumbnail<T> selectedThumbnail = i.next();
						selectedThumbnail.setUnselectedBorder();
					}

					for (Thumbnail<T> selectedThumbnail : newSelection)
					{
						selectedThumbnail.setSelectedBorder();
					}
					_selectedThumbnails = newSelection;

					if (_selectionListener != null)
						_selectionListener.actionPerformed(null);
					// The anchor moves on every single left click, including shift-clicks, but not
					// on right-clicks.
					_currentThumbnail = thumbnail;
				}
			}
		});
		thumbnail.setReference(reference);
		_thumbnails.add(thumbnail);
		Group group = getGroup(thumbnail);
		group.add(thumbnail);
		doLayoutHack();
	}

	protected void doShiftSelect(Thumbnail<T> first, Thumbnail<T> second, Set<Thumbnail<T>> newSelection)
	{
		// The range is taken in display order. The clicked thumbnail must be in the flattened list,
		// which needs resetGroups to have run; an anchor no longer shown (removed or hidden since)
		// leaves a range of the clicked thumbnail alone.
		List<Thumbnail<T>> thumbnails = flattenGroups();
		
		int firstIndex = thumbnails.indexOf(first);
		int secondIndex = thumbnails.indexOf(second);
		if (firstIndex < 0)
			firstIndex = secondIndex;
		
		// Both ends are inclusive; e.g. an anchor at index 5 and a click at index 2 select indexes
		// 2 through 5, four thumbnails.
		int beginIndex = Math.min(firstIndex, secondIndex);
		int endIndex = Math.max(firstIndex, secondIndex);
		
		for (int index = beginIndex; index <= endIndex; ++index)
		{
			newSelection.add(thumbnails.get(index));
		}
	}

	/**
	 * getSelectedThumbnails returns this set itself; a left click replaces it with a new set,
	 * while right-clicks and removals change it in place.
	 */
	private Set<Thumbnail<T>> _selectedThumbnails = new HashSet<Thumbnail<T>>();
	private void doLayoutHack()
	{
		// Invalidating and validating lays out the components now, and repeating this on the
		// scroll pane updates its scrollbars for the new content size.
		this.invalidate();
		this.validate();
		this.repaint();
		if (_scrollPane != null)
		{
			_scrollPane.invalidate();
			_scrollPane.validate();
			_scrollPane.repaint();
		}
	}

	/**
	 * Proxies come in display order: groups by sorted key, then each group's thumbnail order.
	 */
	public List<ImageProxy> getImageCollection()
	{
		List<ImageProxy> result = new ArrayList<ImageProxy>();
		for (Iterator<Group> i = _sortedGroups.iterator(); i.hasNext();)
		{
			Group group = i.next();
			for (Iterator<Thumbnail<T>> j = group._thumbnails.iterator(); j.hasNext();)
			{
				Thumbnail<T> thumbnail = j.next();
				result.add(thumbnail.getImage());				
			}
		}
		return result;
	}

	public int getScanCount()
	{
		// Counts every added thumbnail, including those hidden from the groups.
		return _thumbnails.size();
	}

	/**
	 * Sets the scroll pane and keeps the group layouts' maximum width in step
	 * with the width of its viewport.
	 * 
	 * @param scrollPane
	 */
	public void setScrollPane(JScrollPane scrollPane)
	{
		_scrollPane = scrollPane;
		_scrollPane.getViewport().addChangeListener(new ChangeListener()
		{
			/**
			 * When the viewport width changes, pass it on to the group layouts.
			 */
			@Override
			public void stateChanged(ChangeEvent e)
			{
				// Viewport change events also fire on scrolling, so the stored width filters out
				// everything but width changes.
				int viewportWidth = _scrollPane.getViewport().getWidth();
				
				if (_viewportWidth != viewportWidth)
				{
					_viewportWidth = viewportWidth;
					for (Group group : _groups.values())
					{
						if (group._layout.getMaximumWidth() != _viewportWidth)
							group._layout.setMaximumWidth(_viewportWidth);
					}
					doLayoutHack();
				}
			}
		});
	}

	public void setPopupFactory(ImageProxyPopupFactory imageProxyPopupFactory)
	{
		_popupFactory = imageProxyPopupFactory;
	}

	public void removeThumbnail(T reference)
	{
		Thumbnail<T> thumbnail = null;
		for (Iterator<Thumbnail<T>> i = _thumbnails.iterator(); i.hasNext();)
		{
			Thumbnail<T> t = i.next();
			// The first thumbnail whose reference equals the argument is removed; any later equal
			// ones remain.
			if (t.getReference().equals(reference))
			{
				thumbnail  = t;
				break;
			}
		}
		if (thumbnail != null)
		{
			_thumbnails.remove(thumbnail);
			// Dropping it from the selection keeps getSelectedThumbnails from reporting a removed
			// thumbnail.
			_selectedThumbnails.remove(thumbnail);
			// The thumbnail sits in its group's panel and list, not in this container.
			for (Group group : _groups.values())
			{
				group._thumbnails.remove(thumbnail);
			}
			if (thumbnail.getParent() != null)
			{
				thumbnail.getParent().remove(thumbnail);
			}
			resetCaptions();
			doLayoutHack();
		}
	}

	public void resetCaptions()
	{
		for (Iterator<Thumbnail<T>> i = _thumbnails.iterator(); i.hasNext();)
		{
			Thumbnail<T> thumbnail = i.next();
			thumbnail.setCaption(_captionProvider.getCaption(thumbnail));
		}
	}

	public Thumbnail<T> getThumbnailByImageProxy(ImageProxy imageProxy)
	{
		for (Iterator<Thumbnail<T>> i = _thumbnails.iterator(); i.hasNext();)
		{
			Thumbnail<T> thumbnail = i.next();
			// Matches by identity, not equals.
			if (thumbnail.getImage() == imageProxy)
				return thumbnail;
		}
		return null;
	}

	public Thumbnail<T> getThumbnailByReference(T reference)
	{
		for (Iterator<Thumbnail<T>> i = _thumbnails.iterator(); i.hasNext();)
		{
			Thumbnail<T> thumbnail = i.next();
			if (thumbnail.getReference().equals(reference))
				return thumbnail;
		}
		return null;
	}

	private LinkedHashMap<String, Group> _groups;
	private List<Group> _sortedGroups;
	
	/**
	 * The thumbnails sharing one grouping key, plus the grid layout of their panel; the layout is
	 * kept so the viewport listener can change its width after the panel exists.
	 */
	class Group
	{
		private List<Thumbnail<T>> _thumbnails = new ArrayList<Thumbnail<T>>();
		private String _groupingField;
		
		private FixedGridLayout _layout;
		
		Group()
		{
			_layout = new FixedGridLayout();
		}

		JPanel createPanel()
		{
			JPanel panel = new JPanel();
			panel.setBackground(Color.white);
			// Uses the last width seen by the viewport listener, which is 0 until that listener
			// first runs.
			_layout.setMaximumWidth(_viewportWidth);
			
			panel.setLayout(_layout);
			for (Iterator<Thumbnail<T>> j = _thumbnails.iterator(); j.hasNext();)
			{
				Thumbnail<T> thumbnail = j.next();
				panel.add(thumbnail);
			}
			return panel;
		}

		void add(Thumbnail<T> thumbnail)
		{
			_thumbnails.add(thumbnail);
		}

		void sort()
		{
			Collections.sort(_thumbnails, new Comparator<Thumbnail<T>>()
			{
				@Override
				public int compare(Thumbnail<T> t1, Thumbnail<T> t2)
				{
					// Orders by the page number of each reference, so every thumbnail in a sorted
					// group must reference a ScannedImage.
					return ((ScannedImage) t1.getReference()).pageNumber.get().compareTo(((ScannedImage) t2.getReference()).pageNumber.get());
				}
			});
		}
		
	}
	
	private GroupingStrategy<T> _groupingStrategy;
	
	public static abstract class GroupingStrategy<U>
	{
		public abstract String getGroupingField(Thumbnail<U> t);
		/**
		 * Returns true unless a subclass overrides it.
		 */
		public boolean showOnCaption()
		{
			return true;
		}
	}; 

	public void resetGroups()
	{
		// The listener is called before any state is cleared.
		_resetGroupsListener.reset();
		_groups.clear();
		// Removes the old separators and group panels; createPanel then reattaches each thumbnail
		// to its new group panel.
		this.removeAll();
		for (Iterator<Thumbnail<T>> i = _thumbnails.iterator(); i.hasNext();)
		{
			Thumbnail<T> thumbnail = i.next();
			// Thumbnails whose proxy is not visible join no group, so they are not shown, not in
			// the image collection and not in shift ranges, yet stay in _thumbnails.
			if (thumbnail.getImage().visible())
			{
				thumbnail.setCaption(_captionProvider.getCaption(thumbnail));

				Group group = getGroup(thumbnail);
				group.add(thumbnail);
			}
		}
		List<Group> sortedGroups = new ArrayList<Group>(_groups.values());
		// Groups are ordered by the natural string order of their keys.
		Collections.sort(sortedGroups, new Comparator<Group>()
		{
			@Override
			public int compare(Group o1, Group o2)
			{
				return o1._groupingField.compareTo(o2._groupingField);
			}
		});
		for (Iterator<Group> j = sortedGroups.iterator(); j.hasNext();)
		{
			Group group = j.next();
			
			group.sort();
			
			// A blank key gets no separator; the separator text joins the strategy's string form
			// and the key.
			if (StringX.isNotBlank(group._groupingField))
			{
				this.add(DefaultComponentFactory.getInstance().createSeparator(_groupingStrategy + " " + group._groupingField), "wrap");
			}
			this.add(group.createPanel(), "wrap");
		}
		_sortedGroups = sortedGroups;
		resetCaptions();
		doLayoutHack();
	}

	/**
	 * A no-op default lets resetGroups call the listener without a null check.
	 */
	private ResetGroupsListener _resetGroupsListener = new ResetGroupsListener()
	{
		@Override
		public void reset()
		{
		}
	};

	public void setResetGroupsListener(ResetGroupsListener resetGroupsListener)
	{
		_resetGroupsListener = resetGroupsListener;
	}
	
	public static interface ResetGroupsListener
	{
		public void reset();
	}

	/**
	 * Get the group that belongs to the thumbnail, or create it if it doesn't exist
	 */
	private Group getGroup(Thumbnail<T> thumbnail)
	{
		// Groups are created on demand, and each stores its key for sorting and for the separator
		// label.
		String groupingField = _groupingStrategy.getGroupingField(thumbnail);
		Group group = _groups.get(groupingField);
		if (group == null)
		{
			group = new Group();
			group._groupingField = groupingField;
			_groups.put(groupingField, group);			
		}
		return group;
	}
	
	private int _viewportWidth;

	public GroupingStrategy<T> getGroupingStrategy()
	{
		return _groupingStrategy;
	}
	
	public void setGroupingStrategy(GroupingStrategy<T> groupingStrategy)
	{
		// Changing the strategy regroups and redisplays at once.
		_groupingStrategy = groupingStrategy;
		resetGroups();
	}

	public List<Thumbnail<T>> flattenGroups()
	{
		// Same order as getImageCollection, which is the order shift selection indexes into.
		List<Thumbnail<T>> result = ListX.create();
		for (Iterator<Group> i = _sortedGroups.iterator(); i.hasNext();)
		{
			Group group = i.next();
			result.addAll(group._thumbnails);
		}
		return result;
	}

	private CaptionProvider<T> _captionProvider;
	
	public static interface CaptionProvider<T>
	{
		public String getCaption(Thumbnail<T> thumbnail);
	}
	
	public void setCaptionProvider(CaptionProvider<T> captionProvider)
	{
		_captionProvider = captionProvider;
		// Captions are refreshed at once with the new provider.
		resetCaptions();
	}

	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		return null;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		// Scrolling moves 15 pixels per block, the same as per unit.
		return 15;
	}

	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}

	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		// The strip is kept at the viewport's width while its height is not, so the content
		// scrolls only vertically and the grids wrap to the viewport width.
		return true;
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return 15;
	}
}
