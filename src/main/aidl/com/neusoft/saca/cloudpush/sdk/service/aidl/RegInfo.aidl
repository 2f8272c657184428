package com.neusoft.saca.cloudpush.sdk.service.aidl;

parcelable RegInfo;
