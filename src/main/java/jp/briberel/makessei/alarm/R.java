package jp.briberel.makessei.alarm;

public final class R
{
    private R() {}
}
