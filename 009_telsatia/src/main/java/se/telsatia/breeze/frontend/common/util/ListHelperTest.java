/*
 * Checks that sortEntriesByDate puts the newest modified entry first and an entry without a date
 * last.
 */
package se.telsatia.breeze.frontend.common.util;

import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.entry.EntryData;

public class ListHelperTest
{
    private static BasicEntry entry( EntryData data )
    {
        // The proxy answers every method with the given data, so getEntryData returns it without a
        // real entry.
        return (BasicEntry) Proxy.newProxyInstance( BasicEntry.class.getClassLoader(), new Class<?>[] { BasicEntry.class }, ( proxy, method, args ) -> data );
    }

    private static EntryData data( Date modified )
    {
        EntryData data = new EntryData( "entry" );
        data.setModifiedDate( modified );
        return data;
    }

    @Test
    public void testSortEntriesByDateNewestFirstUndatedLast()
    {
        // Dates are 1000 and 2000 ms; the list starts old, undated, recent, so the expected order
        // is recent, old, undated, checked by identity.
        EntryData old = data( new Date( 1000 ) ), undated = data( null ), recent = data( new Date( 2000 ) );
        List<BasicEntry> list = new ArrayList<>( List.of( entry( old ), entry( undated ), entry( recent ) ) );

        ListHelper.sortEntriesByDate( list );

        assertSame( recent, list.get( 0 ).getEntryData() );
        assertSame( old, list.get( 1 ).getEntryData() );
        assertSame( undated, list.get( 2 ).getEntryData() );
    }
}
