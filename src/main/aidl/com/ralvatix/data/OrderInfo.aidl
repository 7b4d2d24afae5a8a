package com.ralvatix.data;

// 预约订单，由 chat_srv 传递
parcelable OrderInfo;
