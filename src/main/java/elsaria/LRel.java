/*
 * One-bit byte masks, one per bit from 0x01 to 0x80.
 */
package elsaria;

public class LRel {

static byte REL_40NH = 0x01;		
static byte REL_90NH = 0x02;		
static byte REL_150NH = 0x04;	
static byte REL_350NH = 0x08;	
static byte REL_620NH = 0x10;	
static byte REL_1150NH	= 0x20;
static byte REL_2300NH = 0x40;
/**
 * The cast is needed because 128 exceeds byte range, so the stored value is -128.
 */
static byte REL_4100NH = (byte) 0x80; 

LRel() {}
       
}
