package com.bravatra.eljay;

parcelable AccountContainer;
