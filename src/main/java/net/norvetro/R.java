package net.norvetro;

public final class R {
	static public final class string {
		static public final int
				apricot_string_banner_cancelled=0x7f0c0019,
				apricot_string_close_content_description=0x7f0c001a,
				apricot_string_error_loading_banner=0x7f0c001b,
				apricot_string_loading=0x7f0c001c;
	}

	static public final class anim {
		static public final int
				apricot_anim_appear=0x7f040000,
				apricot_anim_disappear=0x7f040001,
				apricot_anim_grow_from_bottom=0x7f040002,
				apricot_anim_grow_from_left=0x7f040003,
				apricot_anim_grow_from_right=0x7f040004,
				apricot_anim_grow_from_top=0x7f040005,
				apricot_anim_shrink_to_bottom=0x7f040006,
				apricot_anim_shrink_to_left=0x7f040007,
				apricot_anim_shrink_to_right=0x7f040008,
				apricot_anim_shrink_to_top=0x7f040009;
	}

	static public final class drawable {
		static public final int
				apricot_drawable_close=0x7f02007a;
	}

	static public final class layout {
		static public final int
				apricot_view_close=0x7f030019;
	}
}
