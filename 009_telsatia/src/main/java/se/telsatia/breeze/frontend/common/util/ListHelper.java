/*
 * Gives Swing lists and trees shared helpers for sorting, adding, removing, reordering and
 * double-click handling. Most helpers cast the list model to ArrayListModel or ArrayTreeModel, so
 * they only work on lists backed by those models. They also update the selection so it follows the
 * item that was changed. The sorting helpers hand type-specific ordering to Entry and RtWorkflow
 * and fall back to text order for other objects.
 */
package se.telsatia.breeze.frontend.common.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.backend.entry.RtWorkflow;
import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.ArrayTreeModel;
import se.telsatia.breeze.frontend.common.swing.BreezeListInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeTree;

public class ListHelper
{
    public enum SortType
    {
        Name, Created, Modified;

        /**
         * Matching ignores case, and an unknown or null name gives Created rather than an
         * exception.
         */
        public static SortType parse( String name )
        {
            for ( SortType sortType : SortType.values() )
            {
                if ( sortType.name().equalsIgnoreCase( name ) )
                {
                    return sortType;
                }
            }
            return Created;
        }
    }

    /**
     * Building an instance registers it as the component's mouse listener, so the caller only
     * needs to construct it. A left release counts as a double click when it falls within 500 ms
     * of the previous release on the same entry, compared by reference. For example, releases at
     * 1000 and 1400 on one entry give a delay of 400, which fires the listener.
     */
    public static class DoubleClickedClass extends MouseAdapter
    {
        private static final long DOUBLEPRESSTIME = 500L;
        /**
         * This starts at zero, so the very first release always gives a delay far above the limit.
         */
        private long whenLastPressed = 0L;
        private Object entryLastPressed = null;
        private final BreezeListInterface list;
        private final ActionListener listener;

        public DoubleClickedClass( BreezeListInterface component, ActionListener listener )
        {
            this.list = component;
            this.listener = listener;
            component.addMouseListener( this );
        }

        @Override
        public void mouseReleased( MouseEvent e )
        {
            if ( list.isEnabled() && SwingUtilities.isLeftMouseButton( e ) )
            {
                long whenThisPress = e.getWhen();
                long pressDelay = whenThisPress - whenLastPressed;

                Object entry = list.getObjectAt( e.getPoint() );
                // Clicks on empty space give a null entry, and two of them can match here, which
                // is why the null check below is needed.
                if ( pressDelay <= DOUBLEPRESSTIME && entry == entryLastPressed )
                {
                    // Double clicked
                    if ( entry != null )
                    {
                        // The clicked entry becomes the event source, with id 0 and an empty
                        // command.
                        listener.actionPerformed( new ActionEvent( entry, 0, "" ) );
                    }
                }
                // The state updates after every release, including one that fired, so a third
                // quick release on the same entry fires again.
                whenLastPressed = whenThisPress;
                entryLastPressed = entry;
            }
        }
    }

    public static void addItem( BreezeTree list, Object item )
    {
        ArrayTreeModel model = (ArrayTreeModel) list.getModel();
        model.getList().add( item );
        list.setSelectedValue( item );
    }

    public static void addItem( JList list, Object item )
    {
        ArrayListModel model = (ArrayListModel) list.getModel();
        model.addElement( item );
        try
        {
            list.setSelectedValue( item, true );
        }
        catch ( NullPointerException e )
        {
            // A failed selection is ignored
        }
    }

    public static SwapIndex movedown( JList list, SwapIndexCallback callback )
    {
        int index = list.getSelectedIndex();
        ArrayListModel model = (ArrayListModel) list.getModel();
        // A missing selection (-1) and the last row both return null. For example, with three
        // items and index 2, the check 2 >= 2 holds.
        if ( index < 0 || index >= model.getSize() - 1 )
        {
            return null;
        }

        SwapIndex swapIndex = swapIndex( list, index, index + 1, callback );
        return swapIndex;
    }

    public static SwapIndex moveup( JList list, SwapIndexCallback callback )
    {
        int index = list.getSelectedIndex();
        // A missing selection and the first row both return null.
        if ( index <= 0 )
        {
            return null;
        }

        return swapIndex( list, index, index - 1, callback );
    }

    public static SwapIndex swapIndex( JList list, int from, int to, SwapIndexCallback callback )
    {
        ArrayListModel model = (ArrayListModel) list.getModel();
        // Both positions must be allowed by the callback, otherwise nothing changes and null is
        // returned.
        if ( callback.canSwap( from ) && callback.canSwap( to ) )
        {
            model.swapElement( from, to );
            // Selecting the target index keeps the moved item selected.
            list.setSelectedIndex( to );
            return new SwapIndex( from, to );
        }
        else
        {
            return null;
        }
    }

    public static Object removeItem( JList list, Object item )
    {
        if ( item != null )
        {
            ArrayListModel model = (ArrayListModel) list.getModel();
            // The selection moves to the item that slides into the removed slot, or to the new
            // last item. For example, removing index 2 of three items leaves size 2, so index 1 is
            // selected.
            int index = model.removeElement( item );
            int size = model.getSize();
            if ( index < size )
            {
                list.setSelectedIndex( index );
            }
            else if ( size > 0 )
            {
                list.setSelectedIndex( size - 1 );
            }
            return item;
        }
        return null;
    }

    /**
     * Holds the two positions that were swapped, so callers can repeat the move elsewhere.
     */
    public static class SwapIndex
    {
        public final int from;
        public final int to;

        public SwapIndex( int from, int to )
        {
            this.from = from;
            this.to = to;
        }
    }

    public static interface SwapIndexCallback
    {
        public boolean canSwap( int index );
    }

    public static void sort( List list, SortType sortType, boolean ascending )
    {
        Collections.sort( list, comparator( sortType, ascending ) );
    }

    public static Comparator<? super Object> comparator( SortType sortType, boolean ascending )
    {
        // The sign of the result is flipped for descending order. Pairs of different types are
        // compared by their toString text, ignoring case.
        return ( o1, o2 ) ->
        {
            int result;
            if ( o1 instanceof Entry && o2 instanceof Entry )
            {
                result = ( (Entry) o1 ).getEntryData().compareTo( sortType, ( (Entry) o2 ).getEntryData() );
            }
            else if ( o1 instanceof RtWorkflow && o2 instanceof RtWorkflow )
            {
                result = ( (RtWorkflow) o1 ).compareTo( sortType, (RtWorkflow) o2 );
            }
            else
            {
                result = ( o1.toString().compareToIgnoreCase( o2.toString() ) );
            }
            return ( ascending ? 1 : -1 ) * result;
        };
    }

    public static void sortEntriesByDate(final List<? extends BasicEntry> list)
    {
        list.sort((w1, w2) ->
        {
            Date date1 = w1.getEntryData().getModifiedOrCreatedDate();
            Date date2 = w2.getEntryData().getModifiedOrCreatedDate();
            // Newest first; entries without a date come last and count as equal to each other.
            if ( date1 == null || date2 == null )
            {
                // When only date1 is null, this returns 1, which sorts w1 after w2.
                return date1 == date2 ? 0 : date1 == null ? 1 : -1;
            }
            return date2.compareTo( date1 );
        });
    }
}
