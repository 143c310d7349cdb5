import javax.microedition.lcdui.Image;

public final class StoryScene implements Runnable {
    // Core modules
    public static GameCanvas canvas;
    /**
     * Must be assigned before showDialogue runs. While it is null, the first addMessage throws,
     * and the catch block swallows it, so no dialogue appears.
     */
    public static BattleMenu dialog = null;

    // Resources
    public static Sprite background = null;
    public static Sprite attackAnim2 = null;

    // Gameplay State
    public static int currentLevel = 0;

    /**
     * Clears the screen, draws the background, then queues this level's story dialogue. Only
     * levels 1, 2, 4, 7 and 8 queue any messages.
     */
    public final void showDialogue() {
        // Any exception, such as an IOException from Image.createImage when an avatar file is
        // missing, is only printed. The rest of that level's messages are skipped, and so is the
        // portrait reset at the end.
        try {
            Image arthersAvatar = null;
            Image muradinAvatar = null;
            Image jainaAvatar = null;
            Image utherAvatar = null;
            Image malganisAvatar = null;
            // One bounds object is shared by every message queued in this call.
            DialogBounds dialogueArea = new DialogBounds(35, 161, 140, 50, 0xFFFFFF, 0, 0, 0);
            
            // 渲染背景
            canvas.fillScreen(0);
            background.drawAt(GameCanvas.graphics, 0, GameCanvas.gameLevel + GameCanvas.gameCount);

            // Levels without a story scene fall through with no dialogue
            switch (currentLevel) {
                case 1:
                    arthersAvatar = Image.createImage("/head_arthers.png");
                    muradinAvatar = Image.createImage("/head_muradin.png");
                    // Each portrait assignment comes directly before its addMessage call.
                    // Reordering them changes which avatar is current when a message is added.
                    BattleMenu.portrait = muradinAvatar;
                    dialog.addMessage(dialogueArea, "穆拉丁：背信弃义的家伙，尝尝山丘之王愤怒的铁锤吧。", 0);
                    BattleMenu.portrait = arthersAvatar;
                    dialog.addMessage(dialogueArea, "穆拉丁：感谢你孩子，国王还有新的任务给我，这些火枪手留下归你调遣，光荣属于你，年轻的王子。", 0);
                    break;

                case 2:
                    arthersAvatar = Image.createImage("/head_arthers.png");
                    jainaAvatar = Image.createImage("/head_jaina.png");
                    BattleMenu.portrait = jainaAvatar;
                    dialog.addMessage(dialogueArea, "吉安娜：那个被我们杀死的黑袍巫师一定是神秘教派的人，我相信在前方的安道尔一定能找到他们。", 0);
                    BattleMenu.portrait = arthersAvatar;
                    dialog.addMessage(dialogueArea, "阿尔萨斯：出发吧。", 0);
                    break;

                case 4:
                    arthersAvatar = Image.createImage("/head_arthers.png");
                    utherAvatar = Image.createImage("/head_paldin.png");
                    BattleMenu.portrait = utherAvatar;
                    dialog.addMessage(dialogueArea, "乌瑟尔：为了洛丹伦，阿尔萨斯坚持住，亡灵们，你们将尝到联盟骑士铁蹄的厉害。", 0);
                    BattleMenu.portrait = arthersAvatar;
                    dialog.addMessage(dialogueArea, "阿尔萨斯：我们胜利了，现在立刻赶往斯坦索姆。", 0);
                    BattleMenu.portrait = utherAvatar;
                    dialog.addMessage(dialogueArea, "乌瑟尔：骑士们已经赶了几天的路，他们需要休息。", 0);
                    BattleMenu.portrait = arthersAvatar;
                    dialog.addMessage(dialogueArea, "阿尔萨斯：有残余的亡灵部队逃往斯坦索姆了，我们必须赶尽杀绝。别让我对你失望，乌瑟尔老师。", 0);
                    break;

                case 7:
                    arthersAvatar = Image.createImage("/head_arthers.png");
                    muradinAvatar = Image.createImage("/head_muradin.png");
                    BattleMenu.portrait = arthersAvatar;
                    dialog.addMessage(dialogueArea, "阿尔萨斯：看，穆拉丁，我们的救星，霜之哀伤。", 0);
                    BattleMenu.portrait = muradinAvatar;
                    dialog.addMessage(dialogueArea, "穆拉丁：不，你看，上面有字，是古老的咒语“执此剑者，与我一同堕路。”这把剑被诅咒了，放弃吧，阿尔萨斯。", 0);
                    BattleMenu.portrait = arthersAvatar;
                    dialog.addMessage(dialogueArea, "阿尔萨斯：我愿意承受诅咒来挽救我的人民。", 0);
                    BattleMenu.portrait = muradinAvatar;
                    dialog.addMessage(dialogueArea, "穆拉丁：放开他，忘记这件事情，带你的人回去洛丹伦去。", 0);
                    BattleMenu.portrait = arthersAvatar;
                    dialog.addMessage(dialogueArea, "阿尔萨斯：我呼唤这里的灵魂，我愿意付出任何代价来拯救我的人民。", 0);
                    dialog.addMessage(dialogueArea, "阿尔萨斯：没人可以阻止我复仇，包括你，老朋友。", 0);
                    BattleMenu.portrait = muradinAvatar;
                    dialog.addMessage(dialogueArea, "穆拉丁：啊！！", 0);
                    BattleMenu.portrait = arthersAvatar;
                    dialog.addMessage(dialogueArea, "阿尔萨斯：穆拉丁，你死的有价值。我会记得的。", 0);
                    break;

                case 8:
                    arthersAvatar = Image.createImage("/head_arthers.png");
                    malganisAvatar = Image.createImage("/head_malganis.png");
                    BattleMenu.portrait = malganisAvatar;
                    dialog.addMessage(dialogueArea, "梅尔甘尼斯：所以你以你战友的代价得到的霜之哀伤，也取得了胜利，正如全能的黑暗之主所言，你很强。这是我们的福音。", 0);
                    BattleMenu.portrait = arthersAvatar;
                    dialog.addMessage(dialogueArea, "阿尔萨斯：你在浪费唇舌，我现在只能听从霜之哀伤的命令了。", 0);
                    BattleMenu.portrait = malganisAvatar;
                    dialog.addMessage(dialogueArea, "梅尔甘尼斯：你听到了黑暗之主的声音，黑暗之主通过剑和你交流，全能的黑暗之主和你说了什么。", 0);
                    BattleMenu.portrait = arthersAvatar;
                    dialog.addMessage(dialogueArea, "阿尔萨斯：他说我复仇的时候到了。", 0);
                    BattleMenu.portrait = malganisAvatar;
                    dialog.addMessage(dialogueArea, "梅尔甘尼斯：什么？他不可能要，啊不，好痛苦，不！", 0);
                    BattleMenu.portrait = arthersAvatar;
                    dialog.addMessage(dialogueArea, "阿尔萨斯：永别了恐惧魔王。但一切才刚刚开始。", 0);
                    // The closing narration is queued with both the dialog image and the portrait
                    // cleared.
                    BattleMenu.currentDialogImage = null;
                    BattleMenu.portrait = null;
                    dialog.addMessage(dialogueArea, "在杀死梅尔甘尼斯之后，阿尔萨斯王子在诺森德的冰冻大地上没有目的的走着，在霜之哀伤的令人疯狂的声音折磨下，他失去了最后一点心智，现在，在黑暗意志的驱使下，阿尔萨斯回到了他的故乡洛丹伦。", 0);
                    dialog.addMessage(dialogueArea, "在洛丹伦皇宫中，阿尔萨斯王子手中的霜之哀伤穿过了国王的身体，阿尔萨斯杀死父亲之后，作为亡灵最高指挥官带领亡灵大军正式展开侵略，有着万年历史的洛丹沦联盟覆灭了。", 0);
                    BattleMenu.currentDialogImage = null;
                    break;
            }
            // Leaves the static portrait null after every level, including levels with no
            // dialogue, so no avatar carries over to later use.
            BattleMenu.portrait = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
