package com.zebra.jpos.service.scale;

import jpos.services.ScaleService112;

/**
 * Versions 1.10 to 1.12 of the scale service add no members to 1.9.
 */
public class ScaleService112Impl extends ScaleService19Imp implements ScaleService112
{
}
