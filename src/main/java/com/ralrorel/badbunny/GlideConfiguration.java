package com.ralrorel.badbunny;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Sets PREFER_ARGB_8888 as the decode format on the builder it receives.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(final f_2 builder) {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
