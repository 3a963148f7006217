// Stand-in for the Easemob demo's contact (the app keeps a map of them and reads none).
package com.easemob.chatuidemo.domain;

public class User {
}
