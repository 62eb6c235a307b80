/*
 * Runs an ordered list of DataFilter instances over one attribute map, feeding every map produced
 * by one filter into the next filter. Because each filter may return zero, one or several maps,
 * the result can fan out or shrink stage by stage. Filters can be added, inserted, removed or read
 * by position, and the order set this way is the order in which apply runs them.
 */
package de.dfki.catwiesel.index.datafilter;

import de.dfki.catwiesel.index.AllTypesMultiValueMap;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class DataFilterChain
{
    private List< DataFilter > m_filters = new LinkedList< DataFilter >();

    protected static Logger m_logger = Logger.getLogger( DataFilterChain.class.getName() );

    public void addFilter( DataFilter filter )
    {
        m_filters.add( filter );
    }

    /**
     * Follows List.add(index, element), so an index below zero or above the current filter count
     * throws IndexOutOfBoundsException.
     */
    public void addFilter( final int index, DataFilter filter )
    {
        m_filters.add( index, filter );
    }

    public void removeFilter( final int index )
    {
        m_filters.remove( index );
    }

    public DataFilter getFilter( final int index )
    {
        return m_filters.get( index );
    }

    public List< AllTypesMultiValueMap > apply( AllTypesMultiValueMap data )
    {
        // Seeded with the input alone, so a chain with no filters returns a one-element list
        // holding the given map.
        List< AllTypesMultiValueMap > filteredData = new LinkedList< AllTypesMultiValueMap >();
        filteredData.add( data );
        // Stage results multiply: if the first filter yields 2 maps and the second yields 3 for
        // each of them, the chain returns 6. If one stage returns an empty list, every later
        // filter sees no input and the result is empty.
        for ( DataFilter filter : m_filters )
        {
            List< AllTypesMultiValueMap > tmpList = new LinkedList< AllTypesMultiValueMap >();
            for ( AllTypesMultiValueMap map : filteredData )
            {
                List< AllTypesMultiValueMap > filterEntries = filter.apply( map );
                tmpList.addAll( filterEntries );
            }
            // Replacing the list, rather than appending to it, means each filter sees only the
            // output of the filter just before it.
            filteredData = tmpList;
        }
        
        return filteredData;
    }

    public static Logger getLogger()
    {
        return m_logger;
    }

}
