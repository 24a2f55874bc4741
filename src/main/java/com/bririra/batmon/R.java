package com.bririra.batmon;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int amber_bar=0x7f020000;
        public static final int ba=0x7f020001;
        public static final int back=0x7f020002;
        public static final int back6=0x7f020003;
        public static final int bg=0x7f020004;
        public static final int br=0x7f020005;
        public static final int centre=0x7f020006;
        public static final int g=0x7f020007;
        public static final int glow=0x7f020008;
        public static final int green_bar=0x7f020009;
        public static final int icon1=0x7f02000a;
        public static final int la=0x7f02000b;
        public static final int lg=0x7f02000c;
        public static final int lr=0x7f02000d;
        public static final int new3=0x7f02000e;
        public static final int o=0x7f02000f;
        public static final int r=0x7f020010;
        public static final int ra=0x7f020011;
        public static final int red_bar=0x7f020012;
        public static final int rg=0x7f020013;
        public static final int rgt=0x7f020014;
        public static final int rr=0x7f020015;
        public static final int ta=0x7f020016;
        public static final int tg=0x7f020017;
        public static final int tr=0x7f020018;
    }
    public static final class id {
        public static final int ImageView01=0x7f070011;
        public static final int LinearLayout01=0x7f07000e;
        public static final int LinearLayout02=0x7f070012;
        public static final int ListView01=0x7f070018;
        public static final int RadioGroup01=0x7f070017;
        public static final int ScrollView01=0x7f070004;
        public static final int TextView01=0x7f07000d;
        public static final int appbottom=0x7f07001c;
        public static final int appimg=0x7f070002;
        public static final int appleft=0x7f07001a;
        public static final int appright=0x7f07001b;
        public static final int appwidget_text=0x7f070001;
        public static final int appwidget_time=0x7f070003;
        public static final int bar=0x7f07000f;
        public static final int apptop=0x7f070019;
        public static final int chrome=0x7f07000c;
        public static final int dlglay=0x7f070000;
        public static final int gloss=0x7f070007;
        public static final int glow=0x7f070009;
        public static final int invis=0x7f07000b;
        public static final int ll=0x7f070005;
        public static final int ok=0x7f070016;
        public static final int reset=0x7f070015;
        public static final int round=0x7f070014;
        public static final int rounded=0x7f070013;
        public static final int square=0x7f070010;
        public static final int text1=0x7f070006;
        public static final int trans=0x7f070008;
        public static final int white=0x7f07000a;
    }
    public static final class layout {
        public static final int appwidget_provider=0x7f030000;
        public static final int appwidget_providerblk=0x7f030001;
        public static final int appwidget_providerchrome=0x7f030002;
        public static final int appwidget_providerinvis=0x7f030003;
        public static final int appwidget_providerwhite=0x7f030004;
        public static final int dialog_activity=0x7f030005;
        public static final int lay_config=0x7f030006;
        public static final int layk=0x7f030007;
    }
    public static final class string {
        public static final int hello=0x7f060000;
        public static final int app_name=0x7f060001;
    }
    public static final class array {
        public static final int backscheme=0x7f050000;
        public static final int backscheme_vals=0x7f050001;
    }
    public static final class xml {
        public static final int appwidget_provider=0x7f040000;
        public static final int prefs=0x7f040001;
    }
}
