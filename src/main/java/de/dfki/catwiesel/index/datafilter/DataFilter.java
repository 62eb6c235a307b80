/*
 * Declares a filter that turns one document attribute map into a list of result maps.
 */
package de.dfki.catwiesel.index.datafilter;

import de.dfki.catwiesel.index.AllTypesMultiValueMap;

import java.util.List;

public interface DataFilter
{
    List< AllTypesMultiValueMap > apply( AllTypesMultiValueMap in_documentInfo );
}
