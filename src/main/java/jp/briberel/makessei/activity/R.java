package jp.briberel.makessei.activity;

public final class R
{
    private R() {}
}
