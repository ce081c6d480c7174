package com.radaee;

public final class R {
	public static final class raw {
		public static final int amiri_regular = 0x7f0e0000;
		public static final int arimo = 0x7f0e0001;
		public static final int arimob = 0x7f0e0002;
		public static final int arimobi = 0x7f0e0003;
		public static final int arimoi = 0x7f0e0004;
		public static final int cmaps = 0x7f0e0005;
		public static final int cmyk_rgb = 0x7f0e0006;
		public static final int cousine = 0x7f0e0007;
		public static final int cousineb = 0x7f0e0008;
		public static final int cousinebi = 0x7f0e0009;
		public static final int cousinei = 0x7f0e000a;
		public static final int rdf013 = 0x7f0e000b;
		public static final int symbol = 0x7f0e000c;
		public static final int tinos = 0x7f0e000d;
		public static final int tinosb = 0x7f0e000e;
		public static final int tinosbi = 0x7f0e000f;
		public static final int tinosi = 0x7f0e0010;
		public static final int umaps = 0x7f0e0011;
	}
}
