package com.bravatra.eljay.lj;

parcelable Post;
