package com.zebra.jpos.service.scale;

import jpos.services.ScaleService17;

/**
 * Versions 1.4 to 1.7 of the scale service add no members to 1.3.
 */
public class ScaleService17Impl extends ScaleService13Imp implements ScaleService17
{
}
