package jp.briberel.makessei.audiomanager;

public final class R
{
    private R()
    {
    }
}
